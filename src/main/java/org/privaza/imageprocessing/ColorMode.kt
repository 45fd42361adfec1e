/*
 * Lists the colour treatments that applyColorMode can give a page.
 */
package org.privaza.imageprocessing

enum class ColorMode {
    COLOR,
    GRAYSCALE,
    BLACK_WHITE,
    REMOVE_BACKGROUND,
}
