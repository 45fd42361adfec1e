/*
 * Shows a document's page thumbnails as a reorderable strip: a vertical column in landscape,
 * otherwise a horizontal row. A CommonPageListState supplies the pages, thumbnails, scroll state
 * and callbacks. CommonPageList builds one item lambda that both layouts share. Each item wraps
 * PageThumbnail in a long-press drag handle, and moves are reported through onPageReorder by page
 * id. PageThumbnail highlights the current page and may show a number badge. The last page reports
 * a window point to onLastItemPosition through addPositionCallback, and an empty box reports that
 * point when there are no pages.
 */
package org.privaza.app.ui.components

import android.content.res.Configuration
import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sh.calvin.reorderable.rememberReorderableLazyListState
import sh.calvin.reorderable.ReorderableItem

/**
 * Length in dp of each item's height and of a thumbnail's fixed side; addPositionCallback also
 * computes its reported point from this constant rather than from measured size.
 */
const val PAGE_LIST_ELEMENT_SIZE_DP = 120

@Composable
fun CommonPageList(
    state: CommonPageListState,
    modifier: Modifier = Modifier
) {
    val isLandscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // The moved page id is read at from.index in the current document, so item order in the list
    // must match document order when a move fires; the target is passed as a plain index.
    val reorderableState = rememberReorderableLazyListState(state.listState) { from, to ->
        val movedId = state.document.pages[from.index].key.pageId
        state.onPageReorder(movedId, to.index)
    }

    // Remembered per state and reorderableState; the lambda reads state.document when it runs
    // instead of capturing a page list.
    val itemsContent: LazyListScope.() -> Unit = remember(state, reorderableState) {
        {
            val pageKeys = state.document.pages.map { it.key }
            // Keying by pageId keeps item identity across reorders; LazyList requires these keys
            // to be unique.
            itemsIndexed(pageKeys, key = { _, key -> key.pageId }) { index, pageKey ->
                ReorderableItem(reorderableState, key = pageKey.pageId) { isDragging ->
                    val dragColor = if (isDragging) MaterialTheme.colorScheme.primary else Color.Transparent
                    // Drag starts on long press, and the border is always drawn at 2dp but is only
                    // visible while dragging.
                    val dragHandle = Modifier
                        .longPressDraggableHandle()
                        .border(2.dp, dragColor, shape = RoundedCornerShape(6.dp))

                    // A page whose thumbnail is null still gets a keyed reorderable item, but with
                    // no content.
                    state.document.thumbnail(index)?.let { bitmap ->
                        PageThumbnail(
                            bitmap = bitmap,
                            index = index,
                            state = state,
                            modifier = dragHandle
                        )
                    }
                }
            }
        }
    }

    // Only the row gets full width, background, padding and spacing; the column centers items
    // horizontally.
    if (isLandscape) {
        LazyColumn(
            modifier = modifier,
            state = state.listState,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = itemsContent
        )
    } else {
        LazyRow(
            modifier = modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceContainer),
            state = state.listState,
            contentPadding = PaddingValues(4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = itemsContent
        )
    }

    // With xFactor 0.5 the reported point is x = size/2 in LTR and x = 0 in RTL, y = size/2; at
    // 120dp and density 2 that is (120, 120) px or (0, 120) px, in window terms.
    if (state.document.isEmpty()) {
        // Empty placeholder that still reports a position when there are no pages.
        val layoutDirection = LocalLayoutDirection.current
        val density = LocalDensity.current
        Box(
            modifier = Modifier
                .height(PAGE_LIST_ELEMENT_SIZE_DP.dp)
                .addPositionCallback(
                    callback = state.onLastItemPosition,
                    density = density,
                    xFactor = 0.5f,
                    layoutDirection = layoutDirection
                ),
            contentAlignment = Alignment.TopStart
        ) {}
    }
}

@Composable
private fun PageThumbnail(
    bitmap: Bitmap,
    index: Int,
    state: CommonPageListState,
    modifier: Modifier
) {
    val imageBitmap = bitmap.asImageBitmap()
    // A null currentPageIndex leaves every border light gray.
    val borderColor = if (state.currentPageIndex != null && index == state.currentPageIndex)
        MaterialTheme.colorScheme.primary else
        Color.LightGray
    // Taller-than-wide bitmaps get a fixed height; wider or square ones get a fixed width.
    val imageModifier =
        if (imageBitmap.height > imageBitmap.width) Modifier.height(PAGE_LIST_ELEMENT_SIZE_DP.dp)
        else
            Modifier.width(PAGE_LIST_ELEMENT_SIZE_DP.dp)

    // Only the last page reports its position; with xFactor 1.0 at 240px size the local point is
    // (240, 120) in LTR and (-120, 120) in RTL.
    val positionCallbackModifier =
        if (index == state.document.lastIndex) {
            val density = LocalDensity.current
            val layoutDirection = LocalLayoutDirection.current
            imageModifier.addPositionCallback(
                state.onLastItemPosition,
                density,
                1.0f,
                layoutDirection
            )
        } else {
            imageModifier
        }

    // The incoming modifier carries the drag handle and drag border, so they wrap the whole
    // fixed-height cell.
    Box(modifier = modifier.height(PAGE_LIST_ELEMENT_SIZE_DP.dp)) {
        Card(
            modifier = Modifier
                .padding(4.dp)
                .align(Alignment.Center),
            shape = RoundedCornerShape(6.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, borderColor)
        ) {
            // The description is the 1-based page number; clicks report the 0-based index.
            Image(
                bitmap = imageBitmap,
                contentDescription = (index + 1).toString(),
                modifier = positionCallbackModifier.clickable(
                    enabled = true,
                    onClick = { state.onPageClick(index) }
                )
            )
        }
        if (state.showPageNumbers) {
            // The enclosing BoxScope is passed so the badge can align to the cell's bottom center.
            PageNumberBadge(this, index)
        }
    }
}

@Composable
private fun PageNumberBadge(boxScope: BoxScope, index: Int) {
    with(boxScope) {
        // Outer 8dp padding offsets the badge from the edge before the background is drawn; the
        // later padding only widens the dark pill around the text.
        Box(
            modifier = Modifier
                .padding(8.dp)
                .align(Alignment.BottomCenter)
                .background(
                    color = Color.Black.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 8.dp, vertical = 0.dp)
        ) {
            Text(
                text = (index + 1).toString(),
                color = Color.White,
                fontSize = 10.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * When callback is null the receiver is returned unchanged, so no layout listener is added.
 */
fun Modifier.addPositionCallback(
    callback: ((Offset) -> Unit)?,
    density: Density,
    xFactor: Float,
    layoutDirection: LayoutDirection
) = if (callback == null) this else
    this.onGloballyPositioned { coordinates ->
        val sizePx = with(density) { PAGE_LIST_ELEMENT_SIZE_DP.dp.toPx() }

        val x = when (layoutDirection) {
            LayoutDirection.Ltr -> sizePx * xFactor
            LayoutDirection.Rtl -> sizePx * (.5f - xFactor)
        }
        val y = sizePx / 2
        // The point is local to the modified element and converted to window coordinates on each
        // global positioning pass.
        callback(coordinates.localToWindow(Offset(x, y)))
    }
