/*
 * Applies a color mode to one page, then reads back the repository's updated page list.
 */
package org.privaza.app

import org.privaza.app.domain.ScanPage
import org.privaza.imageprocessing.ColorMode

internal suspend fun MainViewModel.pagesAfterColorModeChange(currentPage: ScanPage, colorMode: ColorMode): List<ScanPage> {
    imageRepository.setColorMode(currentPage.id, colorMode)
    return imageRepository.pages()
}
