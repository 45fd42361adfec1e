package org.privaza.app

import org.privaza.app.ui.screens.document.CurrentPageUiState
import org.privaza.app.ui.screens.document.DocumentUiState
import org.privaza.app.ui.state.DocumentUiModel

/** Builds the document UI state from the current index, current page state and document model. */
internal fun MainViewModel.documentState(
    index: Int,
    state: CurrentPageUiState,
    model: DocumentUiModel,
): DocumentUiState =
    DocumentUiState(
        index,
        state,
        model,
    )
