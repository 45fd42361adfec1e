/*
 * Saves a captured page to the image repository and returns the saved page's id paired with the
 * refreshed page list.
 */
package org.privaza.app

import org.privaza.app.domain.CapturedPage
import org.privaza.app.domain.ScanPage

internal suspend fun MainViewModel.commitCapturedPage(
    capturedPage: CapturedPage,
    target: MainViewModel.RetakeTarget?,
): Pair<String, List<ScanPage>> {
    // Waits for the source JPEG before writing anything to the repository.
    val sourceJpeg = capturedPage.sourceJpeg.await()
    // With a retake target, that page is replaced; with no target, a new page is added.
    val currentPageId = if (target != null) {
        imageRepository.replace(
            target.pageId,
            capturedPage.pageJpeg,
            sourceJpeg,
            capturedPage.metadata,
            capturedPage.colorMode,
        )
    } else {
        imageRepository.add(
            capturedPage.pageJpeg,
            sourceJpeg,
            capturedPage.metadata,
            capturedPage.colorMode,
        )
    }
    return currentPageId to imageRepository.pages()
}
