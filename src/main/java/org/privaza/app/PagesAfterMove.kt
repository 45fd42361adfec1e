/*
 * Moves a page to a new index, then returns the reordered page list.
 */
package org.privaza.app

import org.privaza.app.domain.ScanPage

internal suspend fun MainViewModel.pagesAfterMove(id: String, index: Int): List<ScanPage> {
    imageRepository.movePage(id, index)
    return imageRepository.pages()
}
