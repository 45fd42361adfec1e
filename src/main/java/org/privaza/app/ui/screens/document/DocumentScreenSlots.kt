/*
 * Holds reusable composable content for the document screen as lambda values. One is the add-page
 * button content: an outlined plus icon, a 4 dp gap and a single-line localized label that ends
 * with an ellipsis when too long. The other is a preview that builds a two-page fake document and
 * its page state, then renders DocumentScreen with every callback set to a no-op.
 */
package org.privaza.app.ui.screens.document

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.collections.immutable.toImmutableList
import org.privaza.app.R
import org.privaza.app.domain.PageViewKey
import org.privaza.app.domain.Rotation
import org.privaza.app.ui.dummyNavigation
import org.privaza.app.ui.fakeDocument
import org.privaza.app.ui.fakeImage
import org.privaza.imageprocessing.ColorMode

/**
 * Composable content is stored in vals, so it can be passed straight into a slot parameter without
 * being redeclared.
 */
@Suppress("FunctionName") object DocumentScreenSlots {
    /**
     * The RowScope receiver means this can only be invoked from a Row-scoped slot, such as a
     * button's content. The icon's null contentDescription leaves the text as its only accessible
     * label.
     */
    internal val addPageButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = stringResource(id = R.string.add_page),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
    /**
     * Reads LocalContext, so it must run inside a composition. The bitmap is taken from the image
     * name ending in -1, while currentPageIndex is 1 in a document built from names ending in -1
     * and -2.
     */
    internal val twoPagePreview: @Composable () -> Unit = {
        val context = LocalContext.current
        val bitmap = fakeImage("gallica.bnf.fr-bpt6k5530456s-1",
            context).toBitmap()
        val names = listOf(1, 2).map {
            "gallica.bnf.fr-bpt6k5530456s-$it"
        }.toImmutableList()
        val previewState = DocumentUiState(
            currentPageIndex = 1,
            CurrentPageUiState(
                key = PageViewKey(
                    pageId = "123",
                    rotation = Rotation.R0,
                    colorMode = null,
                    0,
                ),
                bitmap = bitmap,
                colorMode = ColorMode.COLOR,
                canBeCropped = true
            ),
            document = fakeDocument(names, context),
        )
        DocumentScreen(
            uiState = previewState,
            navigation = dummyNavigation(),
            onExportClick = {},
            onDeleteImage = {},
            onRotateImage = {},
            onColorModeSelected = {},
            onCropClick = {},
            onRetakeImage = {},
            onPageReorder = { _, _ -> },
            onPageSelected = {}
        )
    }
}
