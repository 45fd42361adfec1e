/*
 * Serializable record of a document's uri, display name, mimeType and save time in milliseconds.
 */
package org.privaza.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RecentDocument(
    val uri: String,
    val displayName: String,
    val mimeType: String,
    val savedAtEpochMillis: Long
)
