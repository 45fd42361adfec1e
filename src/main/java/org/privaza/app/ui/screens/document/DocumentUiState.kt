/*
 * Screen state pairs a page index with a nullable current page and the document model; FAKE uses
 * index 0, no page and an empty list.
 */
package org.privaza.app.ui.screens.document

import kotlinx.collections.immutable.persistentListOf
import org.privaza.app.ui.state.DocumentUiModel

data class DocumentUiState(
    val currentPageIndex: Int,
    val currentPage: CurrentPageUiState?,
    val document: DocumentUiModel,
) {
    companion object {
        /** An empty document, for previews. */
        val FAKE = DocumentUiState(0, null, DocumentUiModel(persistentListOf()))
    }
}
