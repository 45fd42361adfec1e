/*
 * Wraps each thumbnail list from the source flow in a DocumentUiModel, so collectors receive one
 * model per list.
 */
package org.privaza.app

import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.privaza.app.ui.state.DocumentUiModel
import org.privaza.app.ui.state.PageThumbnail

inline class DocumentUiModelFlow(
    private val source: Flow<ImmutableList<PageThumbnail>>
) : Flow<DocumentUiModel> {
    override suspend fun collect(collector: FlowCollector<DocumentUiModel>) {
        // The source is collected anew on each collect call of this flow.
        source.collect { thumbnails ->
            collector.emit(DocumentUiModel(thumbnails))
        }
    }
}
