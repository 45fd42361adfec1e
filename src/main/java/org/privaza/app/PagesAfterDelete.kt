/*
 * Deletes the current page and returns the page list that remains.
 */
package org.privaza.app

import org.privaza.app.domain.ScanPage

internal suspend fun MainViewModel.pagesAfterDelete(): List<ScanPage> {
    imageRepository.delete(currentPage().id)
    return imageRepository.pages()
}
