package org.privaza.imageprocessing

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Warps the quad onto a width x height image; corners are pixel centres, so the top-left corner
 * lands on pixel (0, 0) and the bottom-right one on (width - 1, height - 1).
 */
fun warpDocument(input: Mat, quad: Quad, width: Int, height: Int): Mat {
    val from = MatOfPoint2f(quad.topLeft.toCv(), quad.topRight.toCv(), quad.bottomRight.toCv(), quad.bottomLeft.toCv())
    val to = MatOfPoint2f(
        Point(0.0, 0.0).toCv(),
        Point(width - 1.0, 0.0).toCv(),
        Point(width - 1.0, height - 1.0).toCv(),
        Point(0.0, height - 1.0).toCv()
    )
    val transform = Imgproc.getPerspectiveTransform(from, to)
    val output = Mat()
    try {
        Imgproc.warpPerspective(
            input, output, transform, Size(width.toDouble(), height.toDouble()),
            Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE
        )
        return output
    } finally {
        transform.release(); to.release(); from.release()
    }
}
