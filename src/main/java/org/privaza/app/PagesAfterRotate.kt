/*
 * Rotates the current page in the chosen direction and returns the updated page list.
 */
package org.privaza.app

import org.privaza.app.domain.ScanPage

internal suspend fun MainViewModel.pagesAfterRotate(clockwise: Boolean): List<ScanPage> {
    imageRepository.rotate(currentPage().id, clockwise)
    return imageRepository.pages()
}
