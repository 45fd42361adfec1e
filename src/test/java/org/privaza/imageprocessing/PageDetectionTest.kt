/*
 * Runs the page detection functions on synthetic 800x600 BGR photos in which a tilted light sheet
 * is painted on a flat background, so the expected corners are known exactly. Corner checks pair
 * the four corners by position and allow a few pixels of distance. The tests cover contour
 * detection with and without a prior quad, boundary fitting around a hint on grey and brown
 * tables, and trimming background bands off a cropped page. They also cover perspective warping
 * and the four colour modes.
 */
package org.privaza.imageprocessing

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import kotlin.math.hypot

class PageDetectionTest {
    companion object {
        /**
         * Loads the OpenCV native library once for the class, before any Mat is created.
         */
        @BeforeClass @JvmStatic fun loadOpenCv() = nu.pattern.OpenCV.loadLocally()
    }

    /**
     * A slightly rotated quadrilateral in pixel coordinates, used both to paint the photos and as
     * the expected answer.
     */
    private val sheet = Quad(Point(170.0, 90.0), Point(640.0, 110.0), Point(620.0, 520.0), Point(150.0, 500.0))

    /** An 800x600 BGR image of [background] with the [sheet] filled in [paper]. */
    private fun photo(background: Scalar, paper: Scalar = Scalar(235.0, 235.0, 235.0)): Mat {
        // Mat takes rows and then columns, so the image is 600 high and 800 wide.
        val image = Mat(600, 800, CvType.CV_8UC3, background)
        val corners = listOf(sheet.topLeft, sheet.topRight, sheet.bottomRight, sheet.bottomLeft)
        Imgproc.fillConvexPoly(image, MatOfPoint(*corners.map { it.toCv() }.toTypedArray()), paper)
        return image
    }

    private fun assertCornersNear(expected: Quad, actual: Quad?, tolerance: Double) {
        assertNotNull(actual)
        val pairs = listOf(
            expected.topLeft to actual!!.topLeft, expected.topRight to actual.topRight,
            expected.bottomRight to actual.bottomRight, expected.bottomLeft to actual.bottomLeft
        )
        // Each corner must lie within tolerance pixels of its expected position, by Euclidean
        // distance.
        pairs.forEach { (e, a) -> assertTrue("$a far from $e", hypot(e.x - a.x, e.y - a.y) <= tolerance) }
    }

    @Test fun largeContourFindsLightSheetCornersInSourcePixels() {
        assertCornersNear(sheet, detectLargeDocumentContour(photo(Scalar(60.0, 60.0, 60.0)), null), 4.0)
        // A prior under half the image and 15% smaller than the sheet is grown to the sheet.
        val prior = Quad(Point(190.0, 107.0), Point(620.0, 125.0), Point(602.0, 502.0), Point(172.0, 485.0))
        assertCornersNear(sheet, detectLargeDocumentContour(photo(Scalar(60.0, 60.0, 60.0)), prior), 4.0)
    }

    @Test fun largeContourRejectsEmptyTinyAndFeaturelessImages() {
        // An empty Mat, a strip only 40 pixels high and a uniform grey frame with no sheet each
        // give null.
        assertNull(detectLargeDocumentContour(Mat(), null))
        assertNull(detectLargeDocumentContour(Mat(40, 400, CvType.CV_8UC3, Scalar(60.0, 60.0, 60.0)), null))
        assertNull(detectLargeDocumentContour(Mat(600, 800, CvType.CV_8UC3, Scalar(60.0, 60.0, 60.0)), null))
    }

    @Test fun physicalBoundaryFitsPaperEdgesAroundHint() {
        val hint = Quad(Point(200.0, 120.0), Point(610.0, 135.0), Point(595.0, 490.0), Point(180.0, 475.0))
        // Grey table: found from the fitted edge lines.
        assertCornersNear(sheet, detectPhysicalPaperBoundary(photo(Scalar(70.0, 70.0, 70.0)), hint), 4.0)
        // Brown table (Lab b well above the paper's): found by colour separation.
        assertCornersNear(sheet, detectPhysicalPaperBoundary(photo(Scalar(40.0, 80.0, 130.0)), hint), 4.0)
        // Without a hint the result is null, even though the sheet is present.
        assertNull(detectPhysicalPaperBoundary(photo(Scalar(70.0, 70.0, 70.0)), null))
    }

    @Test fun trimRemovesBackgroundBandsAtPageEdges() {
        val page = Mat(600, 400, CvType.CV_8UC3, Scalar(235.0, 235.0, 235.0))
        // Brown BGR bands: 20 px wide down the left edge and 15 px high across the top.
        Imgproc.rectangle(page, Rect(0, 0, 20, 600), Scalar(60.0, 90.0, 120.0), -1)
        Imgproc.rectangle(page, Rect(0, 0, 400, 15), Scalar(60.0, 90.0, 120.0), -1)
        val trimmed = trimDetectedPaperEdgeBands(page)
        assertNotNull(trimmed)
        // The output keeps the input size instead of cropping the bands off.
        assertEquals(page.size(), trimmed!!.size())
        // The brown band is gone: the whole first column and first row are paper now.
        assertTrue(Core.mean(trimmed.col(0)).`val`[0] > 225.0)
        assertTrue(Core.mean(trimmed.row(0)).`val`[0] > 225.0)

        // A page with no band gives null, and so does a 40x40 page.
        assertNull(trimDetectedPaperEdgeBands(Mat(600, 400, CvType.CV_8UC3, Scalar(235.0, 235.0, 235.0))))
        assertNull(trimDetectedPaperEdgeBands(Mat(40, 40, CvType.CV_8UC3, Scalar(235.0, 235.0, 235.0))))
    }

    @Test fun warpDocumentMapsQuadOntoOutputRectangle() {
        val image = photo(Scalar(60.0, 60.0, 60.0), paper = Scalar(200.0, 100.0, 50.0))
        // Warps the sheet onto a rectangle 210 columns wide and 297 rows high.
        val warped = warpDocument(image, sheet, 210, 297)
        assertEquals(210, warped.cols())
        assertEquals(297, warped.rows())
        // The 5 px margin leaves the border out of the mean, which must match the BGR paper colour
        // within 1.
        val mean = Core.mean(warped.submat(Rect(5, 5, 200, 287))).`val`
        assertArrayEquals(doubleArrayOf(200.0, 100.0, 50.0), mean.copyOf(3), 1.0)
    }

    @Test fun applyColorModeGivesBgrPerMode() {
        val page = Mat(300, 300, CvType.CV_8UC3)
        // Paper shaded from 150 to 240 across, with a red ink stroke.
        for (x in 0 until 300) Imgproc.line(page, Point(x.toDouble(), 0.0).toCv(), Point(x.toDouble(), 299.0).toCv(),
            Scalar.all(150.0 + 90.0 * x / 299.0))
        // A red stroke in BGR, 4 px high, covering rows 140 to 143 and columns 40 to 259.
        Imgproc.rectangle(page, Rect(40, 140, 220, 4), Scalar(30.0, 30.0, 150.0), -1)

        // COLOR mode leaves every pixel unchanged: the norm of the difference is exactly zero.
        assertEquals(0.0, Core.norm(applyColorMode(page, ColorMode.COLOR), page), 0.0)
        val gray = applyColorMode(page, ColorMode.GRAYSCALE)
        val channels = ArrayList<Mat>().also { Core.split(gray, it) }
        assertEquals(3, gray.channels())
        // Grayscale still has three channels, and they are equal, as shown by blue matching red
        // exactly.
        assertEquals(0.0, Core.norm(channels[0], channels[2]), 0.0)

        val blackWhite = applyColorMode(page, ColorMode.BLACK_WHITE)
        assertEquals(3, blackWhite.channels())
        // Mat.get takes row then column: column 20 is near the dark end of the shading (150 + 90 *
        // 20 / 299 ≈ 156), yet it turns white, while row 141 inside the stroke turns black.
        assertEquals(255.0, blackWhite.get(20, 20)[0], 0.0)
        assertEquals(255.0, blackWhite.get(280, 20)[0], 0.0)
        assertEquals(0.0, blackWhite.get(141, 150)[0], 0.0)

        val cleaned = applyColorMode(page, ColorMode.REMOVE_BACKGROUND)
        // Both ends of the shading turn white; the ink stays red.
        assertTrue(cleaned.get(60, 10).all { it > 245.0 })
        assertTrue(cleaned.get(60, 290).all { it > 245.0 })
        val ink = cleaned.get(141, 150)
        // A red channel over twice the blue one, with blue under 80, means the stroke stays red.
        assertTrue(ink[2] > 2 * ink[0] && ink[0] < 80.0)
    }
}
