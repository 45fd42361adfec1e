/*
 * Turns each emitted page list into an immutable list of page thumbnails. Each image comes from
 * the view model's repository, keyed by the page's key.
 */
package org.privaza.app

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.privaza.app.domain.ScanPage
import org.privaza.app.ui.state.PageThumbnail

class ThumbnailsFlow(
    private val source: Flow<List<ScanPage>>,
    private val model: MainViewModel
) : Flow<ImmutableList<PageThumbnail>> {
    override suspend fun collect(collector: FlowCollector<ImmutableList<PageThumbnail>>) {
        source.collect {
            // Thumbnails are loaded one page after the other
            val images = it.map { page ->
                val image = model.imageRepository.getThumbnail(page.key())
                PageThumbnail(page.key(), image)
            }.toImmutableList()
            // One list is emitted per source list, only after every thumbnail in it is fetched. An
            // empty page list emits an empty list.
            collector.emit(images)
        }
    }
}
