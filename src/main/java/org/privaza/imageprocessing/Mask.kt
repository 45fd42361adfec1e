/*
 * A mask of known size that gives an OpenCV binary Mat and, by default, a float probability Mat.
 */
package org.privaza.imageprocessing

import org.opencv.core.CvType
import org.opencv.core.Mat

interface Mask {

    val width: Int
    val height: Int

    /** Binary mask, foreground = 255, background = 0 */
    fun toMat(): Mat

    /** Continuous probability mask in [0,1] */
    fun toProbabilityMat(): Mat {
        val binary = toMat()
        val prob = Mat()

        // Scaling by 1/255 maps 255 to 1.0 and 0 to 0.0; the temporary binary Mat is released even
        // if this fails.
        try {
            binary.convertTo(prob, CvType.CV_32F, 1.0 / 255.0)
            return prob
        } finally {
            binary.release()
        }
    }
}
