/*
 * Exercises ImageRepository on disk in the app's files folder, with OpenCV loaded for the JVM
 * before each test. Every repository a test builds reads the same scan folder, so building a
 * second one checks what the first persisted. The tests cover reading a version-one folder,
 * keeping page order through move, replace and delete, and remaking rotated, grayscale and cropped
 * pages from the stored source image.
 */
package org.privaza.app

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.privaza.app.data.ImageRepository
import org.privaza.app.data.Logger
import org.privaza.app.domain.Jpeg
import org.privaza.app.platform.ImageProcessor
import org.privaza.imageprocessing.ColorMode
import org.privaza.imageprocessing.Point
import org.privaza.imageprocessing.Quad
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageRepositoryTest {
    /**
     * Shared by every repository a test builds, so a new instance reloads what an earlier one
     * saved.
     */
    private val dir = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "scan")

    @Before
    fun setUp() {
        // Loads the native OpenCV library for the desktop JVM; decoding and image work fail
        // without it.
        nu.pattern.OpenCV.loadLocally()
    }

    /**
     * Each call builds a new repository that reads the folder as it currently stands.
     */
    private fun repository() = ImageRepository(dir, ImageProcessor(100), MainScope(), Logger())

    /**
     * Returns the stored page's size as columns to rows, that is, width to height.
     */
    private fun ImageRepository.size(id: String) = decodeJpeg(jpeg(id)!!.bytes).let { it.cols() to it.rows() }

    @Test
    fun readsAVersionOneFolderWithEachPageAsItsOwnSource() = runBlocking {
        dir.mkdirs()
        File(dir, "a.jpg").writeBytes(scanPhoto(0))
        File(dir, "b-2.jpg").writeBytes(scanPhoto())
        // The metadata only names the files and holds no ids or sources.
        File(dir, "metadata.json").writeText("""{"pages":[{"file":"a.jpg"},{"file":"b-2.jpg"}]}""")
        val repository = repository()
        val (a, b) = repository.pages().map { it.id }
        // The id is the file name without its extension, with '-' turned into '_': b-2.jpg gives
        // b_2.
        assertEquals("b_2", b)
        assertArrayEquals(scanPhoto(), repository.jpeg(b)!!.bytes)
        repository.rotate(a, clockwise = true)
        // A clockwise turn of the 1200 x 900 photo with no sheet gives 900 x 1200, since that
        // photo is kept whole.
        assertEquals(900 to 1200, repository.size(a))
        // The source still holds the original bytes; only the page image is rotated.
        assertArrayEquals(scanPhoto(0), repository.source(a)!!.bytes)
        // A fresh repository reads the same order back from disk.
        assertEquals(listOf(a, b), repository().pages().map { it.id })
    }

    @Test
    fun moveReplaceAndDeleteKeepTheOrder() = runBlocking {
        val repository = repository()
        val jpeg = Jpeg(scanPhoto(0))
        // The same JPEG is added three times, and each add returns its own id.
        val (a, b, c) = List(3) { repository.add(jpeg, jpeg, null, null) }
        repository.movePage(c, 0)
        assertEquals(listOf(c, a, b), repository.pages().map { it.id })
        // The files of page a are listed before replace, so the test can check afterwards that
        // none of them remain.
        val files = dir.list()!!.filter { it.startsWith(a) }
        // replace returns a new id that keeps the replaced page's position.
        val d = repository.replace(a, jpeg, jpeg, null, null)
        assertEquals(listOf(c, d, b), repository.pages().map { it.id })
        assertFalse(files.any { File(dir, it).exists() })
        repository.delete(c)
        assertEquals(listOf(d, b), repository.pages().map { it.id })
        repository.clear()
        // clear removes the stored pages, so a fresh repository reads none.
        assertEquals(emptyList<String>(), repository().pages())
    }

    @Test
    fun rotationColourModeAndCropAreMadeFromTheSource() = runBlocking {
        val repository = repository()
        // capture detects the sheet; its source JPEG is computed asynchronously and awaited before
        // the page is added.
        val captured = repository.imageProcessor.capture(scanPhoto(), null)
        val id = repository.add(captured.pageJpeg, captured.sourceJpeg.await(), captured.metadata, null)
        val (w, h) = repository.size(id)
        repository.rotate(id, clockwise = false)
        // A left turn swaps width and height.
        assertEquals(h to w, repository.size(id))
        repository.setColorMode(id, ColorMode.GRAYSCALE)
        val channels = ArrayList<org.opencv.core.Mat>().also { Core.split(decodeJpeg(repository.jpeg(id)!!.bytes), it) }
        // IMREAD_COLOR turns the grayscale page back into three equal channels, so the norm of
        // blue minus red is exactly 0.
        assertEquals(0.0, Core.norm(channels[0], channels[2]), 0.0)
        // The quad is in 0..1 of the source, so x up to 0.5 keeps 600 of 1200 columns over all 900
        // rows; the left turn then gives 900 x 600.
        repository.setUserQuad(id, Quad(Point(0.0, 0.0), Point(0.5, 0.0), Point(0.5, 1.0), Point(0.0, 1.0)))
        // The left half of the source, still turned a quarter to the left.
        assertEquals(900 to 600, repository.size(id))
        // The first user crop sets quadVersion to 1.
        assertEquals(1, repository.pages().single().quadVersion)
    }
}
