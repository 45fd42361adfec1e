package org.privaza.app

import android.content.Context

import java.io.File

import kotlinx.coroutines.CoroutineScope

import org.privaza.app.data.ImageRepository
import org.privaza.app.data.Logger
import org.privaza.app.platform.ImageProcessor

class ScanSessionContainer(
    context: Context,
    scanRootDir: File,
    scope: CoroutineScope,
    logger: Logger
) {
    private val density: Float =
        context.resources.displayMetrics.density
    // Thumbnail size of 120 dp, in pixels
    private val thumbnailSizePx = (120 * density).toInt()
    val imageRepository: ImageRepository =
        ImageRepository(scanRootDir, ImageProcessor(thumbnailSizePx), scope, logger)
}
