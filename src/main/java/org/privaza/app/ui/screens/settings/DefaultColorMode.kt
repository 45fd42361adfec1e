/*
 * Lists the color mode choices that can be set as a default, pairing each with an image-processing
 * ColorMode and the string resource for its label.
 */
package org.privaza.app.ui.screens.settings

import androidx.annotation.StringRes
import org.privaza.app.R
import org.privaza.imageprocessing.ColorMode

enum class DefaultColorMode(val colorMode: ColorMode?, @field:StringRes @param:StringRes val labelResource: Int) {
    /**
     * AUTO carries a null colorMode, so it names no fixed processing mode.
     */
    AUTO(null, R.string.color_mode_auto),
    COLOR(ColorMode.COLOR, R.string.color_mode_color),
    GRAYSCALE(ColorMode.GRAYSCALE, R.string.color_mode_grayscale),
    BLACK_WHITE(ColorMode.BLACK_WHITE, R.string.color_mode_black_white),
    REMOVE_BACKGROUND(ColorMode.REMOVE_BACKGROUND, R.string.color_mode_remove_background);
}
