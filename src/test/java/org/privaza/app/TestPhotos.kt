package org.privaza.app

import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

/** The sheet's corners in [sheetPhoto], clockwise from the top-left. */
val SHEET_CORNERS = listOf(Point(150.0, 60.0), Point(470.0, 80.0), Point(450.0, 430.0), Point(130.0, 410.0))

/** A photo-like 640 x 480 JPEG: a light, tilted sheet with a line of ink on a darker table. */
fun sheetPhoto(): ByteArray {
    nu.pattern.OpenCV.loadLocally()
    val image = Mat(480, 640, CvType.CV_8UC3, Scalar(60.0, 75.0, 90.0))
    Imgproc.fillConvexPoly(image, MatOfPoint(*SHEET_CORNERS.toTypedArray()), Scalar(232.0, 236.0, 240.0))
    Imgproc.line(image, Point(200.0, 150.0), Point(400.0, 160.0), Scalar(40.0, 40.0, 160.0), 6)
    val jpeg = MatOfByte()
    Imgcodecs.imencode(".jpg", image, jpeg)
    return jpeg.toArray()
}
