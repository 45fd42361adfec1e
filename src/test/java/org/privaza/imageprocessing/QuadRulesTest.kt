/*
 * Checks the geometry rules for document quads on a 1000x800 image. One part is which quad is used
 * for capture, given a verified, a visible and a model quad. Another is how real dimensions are
 * estimated from a photographed quad, with or without camera optics. The tests also cover how
 * estimates snap to standard paper formats and how createQuad orders four loose corners. Quads are
 * axis-aligned rectangles, apart from an A4 sheet projected through a pinhole camera so that its
 * true size is known.
 */
package org.privaza.imageprocessing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.cos
import kotlin.math.sin

class QuadRulesTest {
    private val size = ImageSize(1000.0, 800.0)
    private fun rect(left: Double, top: Double, right: Double, bottom: Double) =
        Quad(Point(left, top), Point(right, top), Point(right, bottom), Point(left, bottom))
    /**
     * A 600x500 rectangle centred in the image, used as the visible quad in most checks.
     */
    private val visible = rect(200.0, 150.0, 800.0, 650.0)

    @Test fun captureKeepsVerifiedQuadOnlyWhenItAgreesWithVisibleOne() {
        // Twenty pixels larger on every side, which is close enough to the visible quad to be
        // kept.
        val close = rect(180.0, 130.0, 820.0, 670.0)
        assertSame(close, prepareDocumentQuadForCapture(close, visible, null, size))
        // Nearly the whole frame is too far from the visible quad, so the visible one is returned.
        val far = rect(20.0, 10.0, 990.0, 790.0)
        assertSame(visible, selectDocumentQuadForCapture(far, visible, null, size))
        // Without bidirectional refinement the verified quad must enclose the visible one, up to 8% larger.
        val enclosing = rect(195.0, 145.0, 805.0, 655.0)
        // With the flag false, a quad 5 px larger on each side encloses the visible one and is
        // kept.
        assertSame(enclosing, selectDocumentQuadForCapture(enclosing, visible, null, size, false))
        val shifted = rect(205.0, 150.0, 805.0, 650.0)
        // Moving only the left edge 5 px inward stops it enclosing the visible quad, so the
        // visible quad is returned.
        assertSame(visible, selectDocumentQuadForCapture(shifted, visible, null, size, false))
        // With no verified quad the visible one is returned, even when a model quad is given.
        assertSame(visible, selectDocumentQuadForCapture(null, visible, close, size))
    }

    @Test fun captureFallsBackToVerifiedThenCredibleModelQuad() {
        val tinyVerified = rect(10.0, 10.0, 60.0, 60.0)
        // An invalid visible quad (too small) is ignored; the verified one is then taken unchecked.
        assertSame(tinyVerified, selectDocumentQuadForCapture(tinyVerified, tinyVerified, null, size))
        val page = rect(250.0, 50.0, 750.0, 760.0)
        // With neither a verified nor a visible quad, a 500x710 model quad is used.
        assertSame(page, selectDocumentQuadForCapture(null, null, page, size))
        // Model quads are rejected when square (600x600) or small (200x280), and any quad is
        // rejected when the image size is zero.
        assertNull(selectDocumentQuadForCapture(null, null, rect(200.0, 100.0, 800.0, 700.0), size)) // square
        assertNull(selectDocumentQuadForCapture(null, null, rect(400.0, 300.0, 600.0, 580.0), size)) // small
        assertNull(selectDocumentQuadForCapture(null, null, page, ImageSize(0.0, 0.0)))
    }

    /** An A4 sheet 400 mm in front of a 2500 px camera (4 mm lens, 6.4 mm sensor), turned by [tilt] and [turn]. */
    private fun photographedA4(tilt: Double, turn: Double): Quad {
        // e1 and e2 are the sheet's horizontal and vertical unit axes after turning by turn about
        // the vertical axis and tilting by tilt; they stay perpendicular.
        val e1 = doubleArrayOf(cos(turn), 0.0, -sin(turn))
        val e2 = doubleArrayOf(sin(tilt) * sin(turn), cos(tilt), sin(tilt) * cos(turn))
        fun project(u: Double, v: Double): Point {
            // Sheet coordinates in mm are moved 400 mm along z and projected with a 2500 px focal
            // length about (2000, 1500), the centre of a 4000x3000 image.
            val (x, y, z) = (0..2).map { u * e1[it] + v * e2[it] + if (it == 2) 400.0 else 0.0 }
            return Point(2500.0 * x / z + 2000.0, 2500.0 * y / z + 1500.0)
        }
        return Quad(project(-105.0, -148.5), project(105.0, -148.5), project(105.0, 148.5), project(-105.0, 148.5))
    }
    /**
     * 4 mm over a 6.4 mm sensor across 4000 px also gives 2500 px, matching the projection; 400 is
     * the distance in mm.
     */
    private val optics = OpticalMeasures(CameraIntrinsics(4.0f, 6.4f), 400.0f)

    @Test fun estimateGivesPhysicalSizeWithOpticsAndSnapsToA4() {
        val estimate = estimateRealDimensions(photographedA4(0.35, 0.25), 4000, 3000, optics)
        assertTrue(estimate is EstimatedDimensions.Physical)
        estimate as EstimatedDimensions.Physical
        // Width and height must land within 8 mm of A4's 210 x 297.
        assertEquals(210.0, estimate.widthMm, 8.0)
        assertEquals(297.0, estimate.heightMm, 8.0)
        assertEquals(PaperFormats.A4, estimate.snapToStandardFormat())
    }

    @Test fun estimateFallsBackToRatio() {
        // No optics: the focal length comes from the vanishing points, so only the shape is known.
        val noOptics = estimateRealDimensions(photographedA4(0.35, 0.25), 4000, 3000, null)
        assertTrue(noOptics is EstimatedDimensions.Ratio)
        // The ratio must match 297 / 210 ≈ 1.414 within 0.02.
        assertEquals(297.0 / 210.0, noOptics.aspectRatio, 0.02)
        // Parallel sides put the vanishing points at infinity: the pixel sides are averaged.
        assertEquals(EstimatedDimensions.Ratio(400.0, 300.0), estimateRealDimensions(rect(0.0, 0.0, 400.0, 300.0), 4000, 3000, optics))
        val noDistance = OpticalMeasures(optics.cameraIntrinsics, null)
        assertTrue(estimateRealDimensions(photographedA4(0.35, 0.25), 4000, 3000, noDistance) is EstimatedDimensions.Ratio)
        // A sheet seen almost edge-on (cos below 0.1) gives no usable distance.
        assertTrue(estimateRealDimensions(photographedA4(1.5, 0.2), 4000, 3000, optics) is EstimatedDimensions.Ratio)
    }

    @Test fun snapToStandardFormatKeepsOrientationAndTolerances() {
        // 205 x 300 lies within tolerance of A4 and snaps to it.
        assertEquals(PaperFormats.A4, EstimatedDimensions.Physical(205.0, 300.0).snapToStandardFormat())
        // A landscape 300 x 212 snaps to A4 turned landscape, 297 x 210.
        assertEquals(EstimatedDimensions.Physical(297.0, 210.0), EstimatedDimensions.Physical(300.0, 212.0).snapToStandardFormat())
        // 216 x 280 snaps to Letter.
        assertEquals(PaperFormats.Letter, EstimatedDimensions.Physical(216.0, 280.0).snapToStandardFormat())
        val off = EstimatedDimensions.Physical(200.0, 300.0)
        // 200 x 300 is too far from any format, so the same object comes back.
        assertSame(off, off.snapToStandardFormat())
        val ratio = EstimatedDimensions.Ratio(210.0, 297.0)
        // A ratio-only estimate is returned unchanged.
        assertSame(ratio, ratio.snapToStandardFormat())
    }

    @Test fun createQuadOrdersCornersAndNeedsFour() {
        val corners = listOf(Point(820.0, 640.0), Point(210.0, 160.0), Point(190.0, 655.0), Point(790.0, 140.0))
        // The shuffled corners come back as top-left, top-right, bottom-right and bottom-left, and
        // the result is convex.
        assertEquals(Quad(corners[1], corners[3], corners[0], corners[2]), createQuad(corners))
        assertTrue(createQuad(corners).isConvex())
        // Three points are refused with IllegalArgumentException.
        assertTrue(runCatching { createQuad(corners.take(3)) }.exceptionOrNull() is IllegalArgumentException)
    }
}
