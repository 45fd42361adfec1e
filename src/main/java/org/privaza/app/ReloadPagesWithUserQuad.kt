/*
 * Saves a user-chosen quad for one page, then reads back the repository's whole page list once
 * that save returns.
 */
package org.privaza.app

import org.privaza.app.domain.ScanPage
import org.privaza.imageprocessing.Quad

suspend fun MainViewModel.reloadPagesWithUserQuad(currentPage: ScanPage, newQuad: Quad): List<ScanPage> {
    imageRepository.setUserQuad(currentPage.id, newQuad)
    return imageRepository.pages()
}
