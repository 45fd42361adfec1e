/*
 * Immutable state of the page being shown; bitmap and colorMode are nullable, and both flags
 * default to false.
 */
package org.privaza.app.ui.screens.document

import android.graphics.Bitmap
import org.privaza.app.domain.PageViewKey
import org.privaza.imageprocessing.ColorMode

data class CurrentPageUiState(
    val key: PageViewKey,
    val bitmap: Bitmap?,
    val colorMode: ColorMode?,
    val canBeCropped: Boolean = false,
    val isLoading: Boolean = false
)
