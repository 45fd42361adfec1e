package org.privaza.imageprocessing

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.max
import kotlin.math.min

/**
 * Returns a new Mat; the input is left untouched. Every mode but COLOR gives 3-channel BGR.
 */
fun applyColorMode(input: Mat, colorMode: ColorMode): Mat {
    if (colorMode == ColorMode.COLOR) return input.clone()
    val output = Mat()
    val work = Mat()
    try {
        when (colorMode) {
            ColorMode.GRAYSCALE -> input.toGray(work)
            ColorMode.BLACK_WHITE -> {
                val gray = Mat()
                input.toGray(gray)
                // The odd block is about 1/24 of the short side, at least 15 px: 1200 px gives 51.
                val block = max(15, min(input.cols(), input.rows()) / 24) or 1
                Imgproc.adaptiveThreshold(
                    gray, work, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, block, 12.0
                )
                gray.release()
            }
            else -> {
                input.toBgr(work)
                // Dilating with a kernel wider than the strokes erases the ink, and blurring smooths
                // the paper left behind. Dividing by it whitens the paper and keeps the ink colour.
                val size = max(3, min(input.cols(), input.rows()) / 40).toDouble()
                val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(size, size))
                val background = Mat()
                Imgproc.dilate(work, background, kernel)
                Imgproc.GaussianBlur(background, background, Size(), size)
                Core.divide(work, background, output, 255.0)
                background.release(); kernel.release()
                return output
            }
        }
        Imgproc.cvtColor(work, output, Imgproc.COLOR_GRAY2BGR)
        return output
    } finally {
        work.release()
    }
}

private fun Mat.toGray(gray: Mat) = when (channels()) {
    3 -> Imgproc.cvtColor(this, gray, Imgproc.COLOR_BGR2GRAY)
    4 -> Imgproc.cvtColor(this, gray, Imgproc.COLOR_RGBA2GRAY)
    else -> copyTo(gray)
}

private fun Mat.toBgr(bgr: Mat) = when (channels()) {
    1 -> Imgproc.cvtColor(this, bgr, Imgproc.COLOR_GRAY2BGR)
    4 -> Imgproc.cvtColor(this, bgr, Imgproc.COLOR_RGBA2BGR)
    else -> copyTo(bgr)
}
