/*
 * Composes the document editing screen: a page strip, a zoomable preview of the current page,
 * buttons to change colour mode, crop, rotate, retake or delete the page, and a bottom bar to add
 * a page or export. DocumentScreen receives the state and every action as callbacks, and passes
 * them down to DocumentPreview and the smaller button rows. The screen keeps only UI state of its
 * own: whether a dialog is showing and where the page list is scrolled. The current page index in
 * DocumentUiState drives both the preview and the page list, so changing it scrolls the list to
 * that page. Delete and retake show a confirmation dialog before their callbacks run.
 */
package org.privaza.app.ui.screens.document

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import net.engawapg.lib.zoomable.ZoomState
import net.engawapg.lib.zoomable.zoomable
import org.privaza.app.R
import org.privaza.app.ui.Navigation
import org.privaza.app.ui.dummyNavigation
import org.privaza.app.ui.components.CommonPageListState
import org.privaza.app.ui.components.ConfirmationDialog
import org.privaza.app.ui.components.MainActionButton
import org.privaza.app.ui.components.MyScaffold
import org.privaza.app.ui.components.SecondaryActionButton
import org.privaza.app.ui.theme.PrivaZaTheme
import org.privaza.imageprocessing.ColorMode

/**
 * Holds no document data itself: the caller owns uiState and applies every edit through the
 * callbacks. onRotateImage receives true for a right rotation and false for a left one, as wired
 * in RotationButtons.
 */
@Composable
fun DocumentScreen(
    uiState: DocumentUiState,
    navigation: Navigation,
    onExportClick: () -> Unit,
    onDeleteImage: () -> Unit,
    onRotateImage: (Boolean) -> Unit,
    onColorModeSelected: (ColorMode) -> Unit,
    onCropClick: () -> Unit,
    onRetakeImage: () -> Unit,
    onPageReorder: (String, Int) -> Unit,
    onPageSelected: (Int) -> Unit,
) {
    // rememberSaveable keeps an open dialog across configuration changes. The MutableState object
    // itself is passed to ConfirmationDialog, so the dialog can clear the flag.
    val showDeleteDialog = rememberSaveable { mutableStateOf(false) }
    val showRetakeDialog = rememberSaveable { mutableStateOf(false) }

    val document = uiState.document
    val currentPageIndex = uiState.currentPageIndex

    // Every back press goes to navigation.back() instead of the default back handling.
    BackHandler {
        navigation.back()
    }

    val listState = rememberLazyListState()
    // Keyed on the index, so the list jumps without animation to the selected page on first
    // composition and whenever the index changes. Re-emitting the same index does not scroll
    // again.
    LaunchedEffect(currentPageIndex) {
        listState.scrollToItem(currentPageIndex)
    }

    // The preview's delete and retake buttons only raise the dialog flags. onDeleteImage and
    // onRetakeImage run only from the dialogs' confirm action.
    MyScaffold(
        navigation,
        CommonPageListState(
            document, { onPageSelected(it) }, onPageReorder, listState, true, currentPageIndex
        ),
        { BottomBar(onExportClick, navigation.toCameraScreen) },
        { modifier ->
                DocumentPreview(
                    uiState, { showDeleteDialog.value = true }, onRotateImage,
                    onColorModeSelected, onCropClick, { showRetakeDialog.value = true },
                    modifier
                )

                // The dialogs are composed after the preview inside the same content lambda.
                if (showDeleteDialog.value) {
                    ConfirmationDialog(
                        stringResource(R.string.delete_page),
                        stringResource(R.string.delete_page_warning),
                        showDeleteDialog,
                        { onDeleteImage() })
                }
                if (showRetakeDialog.value) {
                    ConfirmationDialog(
                        stringResource(R.string.retake_page),
                        stringResource(R.string.retake_page_warning),
                        showRetakeDialog,
                        { onRetakeImage() })
                }
            }
    )
}

/**
 * The Box stacks its children in order, and later ones draw on top: the image first, then the
 * loading scrim, then the button rows at the bottom, then the page counter at the top.
 */
@Composable
private fun DocumentPreview(
    uiState: DocumentUiState,
    onDeleteImage: () -> Unit,
    onRotateImage: (Boolean) -> Unit,
    onColorModeSelected: (ColorMode) -> Unit,
    onCropClick: () -> Unit,
    onRetakeImage: () -> Unit,
    modifier: Modifier
) {
    val currentPageIndex = uiState.currentPageIndex
    val document = uiState.document
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surfaceContainerLow),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // If there is no current page, no bitmap or no key, no image is drawn, but the buttons
            // and the counter still appear.
            val bitmap = uiState.currentPage?.bitmap
            val key = uiState.currentPage?.key
            if (bitmap != null && key != null) {
                val imageBitmap = bitmap.asImageBitmap()
                // The zoom state is keyed on the page key, so showing another page starts with
                // fresh zoom and pan. It is created with the bitmap's pixel size, for example 3000
                // by 4000 for a 3000x4000 page.
                val state = remember(key) {
                    ZoomState(contentSize = Size(bitmap.width.toFloat(), bitmap.height.toFloat()))
                }
                // fillMaxSize(0.92f) takes 92% of the width and height and is centred, which
                // leaves a 4% margin on each side.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize(0.92f)
                            .align(Alignment.Center)
                ) {

                    Image(
                        bitmap = imageBitmap,
                        contentDescription = null,
                        modifier =
                            Modifier
                                .padding(4.dp)
                                .align(Alignment.Center)
                                .zoomable(state)
                    )
                }
            }
            // The comparison with true treats a null current page as not loading. The translucent
            // scrim covers the image, and the buttons composed after it still draw above it.
            if (uiState.currentPage?.isLoading == true) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.4f)),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }

            // Edit buttons sit bottom-left, rotation bottom-centre, and retake and delete
            // bottom-right.
            EditButtons(uiState, onColorModeSelected, onCropClick, modifier = Modifier.align(Alignment.BottomStart))
            RotationButtons(onRotateImage, modifier = Modifier.align(Alignment.BottomCenter))
            Row(
                modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                SecondaryActionButton(
                    Icons.Default.PhotoCamera,
                    stringResource(R.string.retake_page),
                    onRetakeImage
                )
                Spacer(Modifier.width(8.dp))
                SecondaryActionButton(
                    Icons.Outlined.Delete,
                    stringResource(R.string.delete_page),
                    { onDeleteImage() }
                )
            }

            // The counter is 1-based: index 0 of a three-page document shows "1 / 3". The outer
            // padding offsets the badge from the edge, and the inner padding spaces the text
            // inside its background.
            Text(
                text = "${currentPageIndex+1} / ${document.pageCount()}",
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(16.dp)
                        .background(
                            MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.7f),
                            RoundedCornerShape(4.dp)
                        )
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.inverseOnSurface
            )
        }
    }
}

/**
 * The row is forced to left-to-right, so in right-to-left locales the rotate-left button still
 * sits on the left, next to its matching icon.
 */
@Composable
fun RotationButtons(
    onRotateImage: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(
            modifier = modifier.padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            SecondaryActionButton(
                Icons.Default.RotateLeft,
                stringResource(R.string.rotate_left),
                { onRotateImage(false) },
            )
            Spacer(Modifier.width(8.dp))
            SecondaryActionButton(
                Icons.Default.RotateRight,
                stringResource(R.string.rotate_right),
                { onRotateImage(true) },
            )
        }
    }
}

/**
 * The colour mode button appears only when the current page has a colorMode. Crop appears only
 * when canBeCropped is true. The spacer between them is always added.
 */
@Composable
fun EditButtons(
    uiState: DocumentUiState,
    onColorModeSelected: (ColorMode) -> Unit,
    onCropClick: () -> Unit,
    modifier: Modifier
) {
    Row(
        modifier = modifier.padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        uiState.currentPage?.colorMode?.let { ColorModeButton(it, onColorModeSelected) }
        Spacer(Modifier.width(8.dp))
        if (uiState.currentPage?.canBeCropped == true) {
            SecondaryActionButton(Icons.Default.Crop, stringResource(R.string.crop), onCropClick)
        }
    }
}

/**
 * menuExpanded uses remember rather than rememberSaveable, so an open menu closes after a
 * configuration change.
 */
@Composable
fun ColorModeButton(currentColorMode: ColorMode, onSelected: (ColorMode)->Unit, modifier: Modifier = Modifier) {
    val menuExpanded = remember { mutableStateOf(false) }
    Box(modifier) {
        SecondaryActionButton(
            Icons.Default.AutoFixHigh,
            stringResource(R.string.color_mode),
            { menuExpanded.value = true },
        )
        DropdownMenu(
            expanded = menuExpanded.value,
            onDismissRequest = { menuExpanded.value = false }
        ) {
            // Each Triple pairs a mode with its label and description string resources. The list
            // order is the menu order.
            listOf(Triple(ColorMode.COLOR, R.string.color_mode_color, R.string.color_mode_color_description),
                Triple(ColorMode.BLACK_WHITE, R.string.color_mode_black_white, R.string.color_mode_black_white_description),
                Triple(ColorMode.GRAYSCALE, R.string.color_mode_grayscale, R.string.color_mode_grayscale_description),
                Triple(ColorMode.REMOVE_BACKGROUND, R.string.color_mode_remove_background, R.string.color_mode_remove_background_description)
            ).forEach { (mode, labelId, descriptionId) ->
                DropdownMenuItem(
                    text = {
                        Column(
                            modifier = Modifier,
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(text = stringResource(labelId))
                            Text(
                                text = stringResource(descriptionId),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    },
                    onClick = {
                        if (currentColorMode != mode) onSelected(mode)
                        menuExpanded.value = false
                              },
                    leadingIcon = { Icon(imageVector = if (mode == ColorMode.COLOR) Icons.Default.Palette else Icons.Default.Contrast, contentDescription = null) },
                    trailingIcon = { if (currentColorMode == mode) Icon(imageVector = Icons.Default.Check, contentDescription = null) }
                )
            }
        }
    }
}

/**
 * SpaceBetween pushes the add-page button to the start and export to the end.
 */
@Composable
private fun BottomBar(onExportClick: () -> Unit, onAddPageClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A transparent container with a primary-coloured border and content gives the add-page
        // button an outlined look.
        val colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.primary
        )
        val border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
        OutlinedButton(
            onClick = onAddPageClick,
            modifier = Modifier.weight(1f, fill = false),
            colors = colors,
            border = border,
            content = {
                Icon(imageVector = Icons.Default.Add, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = stringResource(R.string.add_page))
            }
        )
        MainActionButton(onExportClick, stringResource(R.string.export), Icons.Default.Done)
    }
}

/**
 * Renders the screen with DocumentUiState.FAKE and no-op callbacks.
 */
@Preview
@Composable
fun DocumentScreenPreview() {
    PrivaZaTheme {
        DocumentScreen(
            navigation = dummyNavigation(),
            uiState = DocumentUiState.FAKE,
            onDeleteImage = {},
            onRotateImage = {},
            onColorModeSelected = {},
            onCropClick = {},
            onRetakeImage = {},
            onPageReorder = { _, _ -> },
            onPageSelected = {},
            onExportClick = {}
        )
    }
}
