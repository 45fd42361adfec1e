/*
 * Serializable version-2 metadata listing PageV2 entries; version defaults to 2.
 */
package org.privaza.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DocumentMetadataV2(
    val version: Int = 2,
    val pages: List<PageV2>
)
