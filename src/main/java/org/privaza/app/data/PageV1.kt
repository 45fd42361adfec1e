/*
 * Serializable page record that holds only a single file string.
 */
package org.privaza.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PageV1(val file: String)
