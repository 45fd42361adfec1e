/*
 * Shared building blocks for the screens: a scaffold with a back-arrow top bar, a padded bottom
 * bar and an optional page list, a yes/cancel dialog, and two action-button styles. MyScaffold
 * hands the screen's content a Modifier that carries a weight, and the content must apply it to
 * its root to fill the space the page list leaves. ConfirmationDialog is shown whenever it is
 * composed and never reads shown; it only writes false into it, so the caller must read that state
 * and stop composing the dialog.
 */
package org.privaza.app.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.privaza.app.R
import org.privaza.app.ui.Navigation
import org.privaza.app.ui.state.DocumentUiModel

/**
 * What the page list shows and answers; [currentPageIndex] null highlights no page.
 */
class CommonPageListState(
    val document: DocumentUiModel,
    val onPageClick: (Int) -> Unit,
    val onPageReorder: (String, Int) -> Unit,
    val listState: LazyListState,
    val showPageNumbers: Boolean,
    val currentPageIndex: Int?,
    val onLastItemPosition: ((Offset) -> Unit)? = null,
)

/**
 * A screen with a back button in its top bar, the page list when [pageListState] is given, and
 * [bottomBar] under [content].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyScaffold(
    navigation: Navigation,
    pageListState: CommonPageListState?,
    bottomBar: @Composable () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    /**
     * The padding this Scaffold passes to its content holds the space of the top and bottom bars,
     * and both layouts below apply it first so nothing sits behind the bars.
     */
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                navigationIcon = {
                    IconButton(onClick = navigation.back) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                }
            )
        },
        bottomBar = { Column(Modifier.padding(8.dp)) { bottomBar() } }
    ) { padding ->
        // In landscape the page list stands beside the content, else above it.
        if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the list is given only fillMaxHeight, so how wide it is is left to
            // CommonPageList itself.
            Row(Modifier.padding(padding).fillMaxSize()) {
                // Without a pageListState nothing is drawn here and the content gets the whole
                // row.
                pageListState?.let { CommonPageList(it, Modifier.fillMaxHeight()) }
                // weight(1f) gives the content all the width the list does not take, but only if
                // the content applies this modifier.
                content(Modifier.weight(1f))
            }
        } else {
            Column(Modifier.padding(padding).fillMaxSize()) {
                // In portrait the list is called with no modifier and sits above the content.
                pageListState?.let { CommonPageList(it) }
                // Here the weight shares out height instead of width, so the content fills what
                // lies below the list.
                content(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Asks before an action: confirming closes the dialog and runs [onConfirm], cancelling only
 * closes it.
 */
@Composable
fun ConfirmationDialog(title: String, text: String, shown: MutableState<Boolean>, onConfirm: () -> Unit) {
    // Tapping outside or pressing back runs onDismissRequest, which closes the dialog like Cancel
    // and never runs onConfirm; Yes clears shown before calling onConfirm, so the dialog is
    // already closed even if onConfirm throws.
    AlertDialog(
        onDismissRequest = { shown.value = false },
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = {
                shown.value = false
                onConfirm()
            }) { Text(stringResource(R.string.yes)) }
        },
        dismissButton = {
            TextButton(onClick = { shown.value = false }) { Text(stringResource(R.string.cancel)) }
        }
    )
}

/**
 * A filled button with its icon and label side by side, used for a screen's main action.
 */
@Composable
fun MainActionButton(onClick: () -> Unit, text: String, icon: ImageVector) {
    Button(onClick = onClick) {
        // The icon has no content description because the label beside it already names the
        // action.
        Icon(icon, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text)
    }
}

/**
 * An icon-only tonal button: with no visible label, text is used only as the icon's content
 * description, so it is the only way the action is named for screen readers.
 */
@Composable
fun SecondaryActionButton(icon: ImageVector, text: String, onClick: () -> Unit) {
    FilledTonalIconButton(onClick = onClick) {
        Icon(icon, contentDescription = text)
    }
}
