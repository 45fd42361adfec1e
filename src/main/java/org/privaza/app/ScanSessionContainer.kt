/*
 * Builds the image repository for a scan session. Its image processor gets a thumbnail size from
 * the page list element size and the screen density.
 */
package org.privaza.app

import android.content.Context

import java.io.File

import kotlinx.coroutines.CoroutineScope

import org.privaza.app.data.ImageRepository
import org.privaza.app.data.Logger
import org.privaza.app.platform.ImageProcessor
import org.privaza.app.ui.components.PAGE_LIST_ELEMENT_SIZE_DP

class ScanSessionContainer(
    context: Context,
    scanRootDir: File,
    scope: CoroutineScope,
    logger: Logger
) {
    private val density: Float =
        context.resources.displayMetrics.density
    // Thumbnail size of 120 dp, in pixels
    private val thumbnailSizePx = (PAGE_LIST_ELEMENT_SIZE_DP * density).toInt()
    /**
     * Thumbnail pixels are truncated by toInt. For a 120 dp element, density 2.75 gives 330 px and
     * density 1.33 gives 159 px.
     */
    val imageRepository: ImageRepository =
        ImageRepository(scanRootDir, ImageProcessor(thumbnailSizePx), scope, logger)
}
