/*
 * Wraps the ordered page thumbnails for display; an image may be null, and thumbnail also returns
 * null for an index out of range.
 */
package org.privaza.app.ui.state

import android.graphics.Bitmap
import kotlinx.collections.immutable.ImmutableList
import org.privaza.app.domain.PageViewKey

data class PageThumbnail(val key: PageViewKey, val image: Bitmap?)

data class DocumentUiModel(val pages: ImmutableList<PageThumbnail>) {
    val lastIndex: Int get() = pages.lastIndex

    fun thumbnail(index: Int): Bitmap? = pages.getOrNull(index)?.image

    fun isEmpty(): Boolean = pages.isEmpty()

    fun pageCount(): Int = pages.size
}
