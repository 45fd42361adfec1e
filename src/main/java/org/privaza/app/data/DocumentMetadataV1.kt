/*
 * Serializable version-1 metadata listing a document's pages; version defaults to 1.
 */
package org.privaza.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DocumentMetadataV1(
    val version: Int = 1,
    val pages: List<PageV1>
)
