/*
 * Turns camera photos and stored source JPEGs into page JPEGs with OpenCV. capture decodes the
 * photo, detects the sheet and falls back to the whole image when none is found. It then calls the
 * same private makePage that re-making a stored page uses. makePage warps by the quad, may trim
 * edge bands, rotates, applies the colour mode and encodes. Each step releases the Mat it
 * replaces, and finally blocks release the rest.
 */
package org.privaza.app.platform

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfInt
import org.opencv.imgcodecs.Imgcodecs
import org.privaza.app.domain.CapturedPage
import org.privaza.app.domain.Jpeg
import org.privaza.app.domain.PageMetadata
import org.privaza.app.domain.Rotation
import org.privaza.imageprocessing.ColorMode
import org.privaza.imageprocessing.ImageSize
import org.privaza.imageprocessing.Point
import org.privaza.imageprocessing.Quad
import org.privaza.imageprocessing.applyColorMode
import org.privaza.imageprocessing.averageSides
import org.privaza.imageprocessing.detectLargeDocumentContour
import org.privaza.imageprocessing.detectPhysicalPaperBoundary
import org.privaza.imageprocessing.prepareDocumentQuadForCapture
import org.privaza.imageprocessing.scaledTo
import org.privaza.imageprocessing.trimDetectedPaperEdgeBands
import org.privaza.imageprocessing.warpDocument

/**
 * Makes pages from camera JPEGs: finds the sheet, straightens it and applies the colour mode.
 * A null colour mode (automatic) keeps the colours.
 */
class ImageProcessor(private val thumbnailSizePx: Int) {

    /** Finds the sheet in [jpegBytes] and makes the page; a source with no sheet is kept whole. */
    suspend fun capture(jpegBytes: ByteArray, colorMode: ColorMode?): CapturedPage =
        withContext(Dispatchers.Default) {
            val source = decode(jpegBytes)
            try {
                val size = ImageSize(source.cols().toDouble(), source.rows().toDouble())
                val visible = detectLargeDocumentContour(source, null)
                val verified = detectPhysicalPaperBoundary(source, visible)
                val sheet = prepareDocumentQuadForCapture(verified, visible, null, size)
                // The sheet, or the whole image when none is found, is converted from pixels of
                // size into the 0..1 space that PageMetadata stores. In a 4000 by 3000 photo, a
                // corner at (2000, 1500) becomes (0.5, 0.5).
                val quad = (sheet ?: wholeImage(size)).scaledTo(size.width, size.height, 1.0, 1.0)
                val page = makePage(source, quad, Rotation.R0, colorMode, trimEdges = true)
                // The source is the unmodified photo bytes, held in an already-completed Deferred.
                CapturedPage(page, CompletableDeferred(Jpeg(jpegBytes)), PageMetadata(quad, size), colorMode)
            } finally {
                // The native image is released even when detection throws.
                source.release()
            }
        }

    /**
     * Re-makes a page from its [source]: warps by [normalizedQuad] (0..1 of the unrotated source;
     * null keeps it whole), turns it by [rotation] and applies [colorMode]. [trimEdges] trims paper
     * edge bands left by a detected quad; a whole source is never trimmed.
     */
    fun makePage(source: Jpeg, normalizedQuad: Quad?, rotation: Rotation, colorMode: ColorMode?, trimEdges: Boolean = false): Jpeg {
        val mat = decode(source.bytes)
        try {
            return makePage(mat, normalizedQuad, rotation, colorMode, trimEdges)
        } finally {
            mat.release()
        }
    }

    private fun makePage(source: Mat, normalizedQuad: Quad?, rotation: Rotation, colorMode: ColorMode?, trimEdges: Boolean): Jpeg {
        val w = source.cols().toDouble()
        val h = source.rows().toDouble()
        val whole = wholeImage(ImageSize(1.0, 1.0))
        val normalized = normalizedQuad ?: whole
        // The normalized quad is scaled back to this source's pixel size.
        val quad = normalized.scaledTo(1.0, 1.0, w, h)
        // Output size from the average of opposite sides.
        val sides = averageSides(quad)
        // Sides that round to zero still give a one-pixel output.
        var page = warpDocument(source, quad, max(1, sides.width.roundToInt()), max(1, sides.height.roundToInt()))
        // The whole-image quad is never trimmed. When trimming returns null, the warped page is
        // kept.
        if (trimEdges && normalized != whole) trimDetectedPaperEdgeBands(page)?.let { page.release(); page = it }
        val turn = when (rotation) {
            Rotation.R0 -> null
            Rotation.R90 -> Core.ROTATE_90_CLOCKWISE
            Rotation.R180 -> Core.ROTATE_180
            Rotation.R270 -> Core.ROTATE_90_COUNTERCLOCKWISE
        }
        // The rotated copy replaces the page and the old Mat is freed.
        if (turn != null) Mat().also { Core.rotate(page, it, turn); page.release(); page = it }
        // COLOR and null, the automatic mode, both keep the warped colours.
        if (colorMode != null && colorMode != ColorMode.COLOR) {
            applyColorMode(page, colorMode).also { page.release(); page = it }
        }
        try {
            return encode(page)
        } finally {
            page.release()
        }
    }

    /** A thumbnail of [page] whose long side is the thumbnail size. */
    fun thumbnail(page: Jpeg): Bitmap {
        val bitmap = page.toBitmap()
        // Scales up or down so the long side equals the thumbnail size. With 200 px, a 4000 by
        // 3000 bitmap becomes 200 by 150.
        val scale = thumbnailSizePx.toFloat() / max(bitmap.width, bitmap.height)
        return Bitmap.createScaledBitmap(
            bitmap,
            max(1, (bitmap.width * scale).roundToInt()),
            max(1, (bitmap.height * scale).roundToInt()),
            true
        )
    }

    private fun wholeImage(size: ImageSize) = Quad(
        Point(0.0, 0.0), Point(size.width, 0.0), Point(size.width, size.height), Point(0.0, size.height)
    )

    private fun decode(bytes: ByteArray): Mat {
        val buffer = MatOfByte(*bytes)
        try {
            val mat = Imgcodecs.imdecode(buffer, Imgcodecs.IMREAD_COLOR)
            // Input that cannot be decoded throws IllegalArgumentException instead of giving an
            // empty image.
            require(!mat.empty()) { "Not a decodable image" }
            return mat
        } finally {
            buffer.release()
        }
    }

    private fun encode(mat: Mat): Jpeg {
        val buffer = MatOfByte()
        try {
            // Every page is encoded at JPEG quality 92.
            Imgcodecs.imencode(".jpg", mat, buffer, MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, JPEG_QUALITY))
            return Jpeg(buffer.toArray())
        } finally {
            buffer.release()
        }
    }

    private companion object {
        const val JPEG_QUALITY = 92
    }
}
