/*
 * Checks capture end to end through MainViewModel without the UI, and holds the photo, decoding
 * and waiting helpers that the other tests share. A generated 1200 x 900 JPEG of a tilted sheet
 * goes in through onPhotoCaptured; the test waits until the pages list is replaced, then decodes
 * the stored JPEG to check its size, order and brightness, the current index and screen, and that
 * a second view model reads the same pages back.
 */
package org.privaza.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.privaza.app.ui.Screen
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

/**
 * A 1200x900 photo of a light sheet about [w] x [h] px, tilted, on a dark table; no sheet if w is 0.
 * A sheet under 30% of the photo is not detected.
 */
fun scanPhoto(w: Int = 700, h: Int = 580): ByteArray {
    // Mat takes rows first: 900 rows by 1200 columns, filled with a dark BGR table colour.
    val mat = Mat(900, 1200, CvType.CV_8UC3, Scalar(60.0, 70.0, 80.0))
    if (w > 0) {
        val (x, y) = 250.0 to 150.0
        // Corners run clockwise, each side skewed by 40 px; for the default 700 x 580 they are
        // (250,150), (950,190), (910,770) and (210,730).
        val corners = MatOfPoint(Point(x, y), Point(x + w, y + 40), Point(x + w - 40, y + 40 + h), Point(x - 40, y + h))
        Imgproc.fillConvexPoly(mat, corners, Scalar(235.0, 235.0, 230.0))
    }
    // JPEG encoding is lossy, so size and pixel checks on decoded pages allow some tolerance.
    return MatOfByte().also { Imgcodecs.imencode(".jpg", mat, it) }.toArray()
}

/**
 * IMREAD_COLOR always yields three BGR channels, even when the JPEG is grayscale.
 */
fun decodeJpeg(bytes: ByteArray): Mat = Imgcodecs.imdecode(MatOfByte(*bytes), Imgcodecs.IMREAD_COLOR)

/** Runs main-looper work until [done], waiting for IO in between. */
fun awaitMain(done: () -> Boolean) {
    // check throws IllegalStateException once 30 seconds have passed.
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // The short sleep gives background threads time to post results before the next idle.
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class ScanningTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        nu.pattern.OpenCV.loadLocally()
    }

    /**
     * A second model built here reads the pages stored by the first, as scanSurvivesARestart
     * checks.
     */
    private fun newModel() = MainViewModel().apply {
        attach(SessionViewModel(app, LaunchMode.LAUNCHER, AppContainer(app)))
    }

    private fun MainViewModel.capture(jpeg: ByteArray) {
        val before = pages.value
        onPhotoCaptured(jpeg, null)
        // Waits for a new list instance rather than a new size, so it also ends when a retake
        // replaces a page in place.
        awaitMain { pages.value !== before }
    }

    private fun MainViewModel.pageSize(index: Int) =
        decodeJpeg(imageRepository.jpeg(pages.value[index].id)!!.bytes).let { it.cols() to it.rows() }

    @Test
    fun captureShowsTheStraightenedSheet() {
        val model = newModel()
        model.capture(scanPhoto())
        assertEquals(1, model.pages.value.size)
        assertEquals(Screen.DOCUMENT, model.navigationState.value?.current)
        val page = decodeJpeg(model.imageRepository.jpeg(model.currentPage().id)!!.bytes)
        // The straightened page must match the sheet's size within 50 px in both directions,
        // despite the 40 px skew.
        assertTrue("${page.cols()}", abs(page.cols() - 700) < 50 && abs(page.rows() - 580) < 50)
        // A first-channel (blue) mean above 200 means the page is mostly paper (235) rather than
        // table (60).
        assertTrue(Core.mean(page).`val`[0] > 200)
    }

    @Test
    fun secondCaptureBecomesPageTwo() {
        val model = newModel()
        model.capture(scanPhoto())
        val first = model.currentPage().id
        model.capture(scanPhoto(800, 620))
        assertEquals(first, model.pages.value[0].id)
        // The new page is appended and becomes the current one, at index 1.
        assertEquals(1, model.currentPageIndex.value)
        assertTrue(abs(model.pageSize(1).first - 800) < 50)
    }

    @Test
    fun retakeReplacesTheCurrentPageInPlace() {
        val model = newModel()
        model.capture(scanPhoto())
        model.capture(scanPhoto())
        val (first, second) = model.pages.value.map { it.id }
        model.onPageSelected(0)
        // Retake opens the camera; the next capture replaces page 0 instead of adding a page.
        model.startRetakeCurrentPage()
        assertEquals(Screen.CAMERA, model.navigationState.value?.current)
        model.capture(scanPhoto(0))
        assertEquals(2, model.pages.value.size)
        assertNotEquals(first, model.pages.value[0].id)
        assertEquals(second, model.pages.value[1].id)
        assertEquals(0, model.currentPageIndex.value)
        // A photo with no sheet is kept whole.
        assertEquals(1200 to 900, model.pageSize(0))
    }

    @Test
    fun scanSurvivesARestart() {
        val model = newModel()
        model.capture(scanPhoto())
        model.capture(scanPhoto(800, 620))
        val ids = model.pages.value.map { it.id }
        model.movePage(ids[1], 0)
        awaitMain { model.pages.value.map { it.id } == ids.reversed() }
        // A fresh model must read back the moved order and the same page data.
        assertEquals(model.pages.value, newModel().pages.value)
    }
}
