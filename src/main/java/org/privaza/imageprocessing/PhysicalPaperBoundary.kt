/*
 * Finds the edges of a physical sheet of paper in an OpenCV image, starting from a required
 * quadrilateral hint, and returns its corners in source-pixel coordinates or null.
 * detectPhysicalPaperBoundary first shrinks the image so its longer side is at most 1200 pixels.
 * It then tries a colour route, detectColorSeparatedPaper, which segments bright Lab pixels and
 * approximates the largest blob by four corners. If that fails, it uses an edge route: it finds
 * Hough segments, and findPhysicalSide picks and refits one segment per side of the hint, scored
 * by paperContrast. Both routes check the result the same way: the quad must be convex, cover
 * 30–96% of the frame, lie inside the frame and contain the hint's centre.
 */
package org.privaza.imageprocessing

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

fun detectPhysicalPaperBoundary(source: Mat, regionHint: Quad?): Quad? {
    if (source.empty() || regionHint == null || source.cols() < 64 || source.rows() < 64) return null

    // Longer side 4000 gives 1200/4000 = 0.3, so a 4000x3000 image is worked at 1200x900. Images
    // already within 1200 pixels keep scale 1.0 and are copied unchanged.
    val workScale = min(1.0, 1200.0 / max(source.cols(), source.rows()))
    val work = Mat()
    val gray = Mat(); val blurred = Mat(); val edges = Mat(); val segments = Mat()
    try {
        if (workScale < 1.0) Imgproc.resize(
            source,
            work,
            Size(source.cols() * workScale, source.rows() * workScale)
        )
        else source.copyTo(work)

        val sourceW = source.cols().toDouble()
        val sourceH = source.rows().toDouble()
        val workW = work.cols().toDouble()
        val workH = work.rows().toDouble()

        // The hint is converted into work coordinates for the colour route, and any quad that
        // route finds is converted back to source size before returning.
        detectColorSeparatedPaper(work, hint = regionHint.scaledTo(sourceW, sourceH, workW, workH))
            ?.let { return it.scaledTo(workW, workH, sourceW, sourceH) }

        when (work.channels()) {
            3 -> Imgproc.cvtColor(work, gray, Imgproc.COLOR_BGR2GRAY)
            4 -> Imgproc.cvtColor(work, gray, Imgproc.COLOR_RGBA2GRAY)
            else -> work.copyTo(gray)
        }
        Imgproc.GaussianBlur(gray, blurred, Size(5.0, 5.0), 0.0)
        // Hysteresis thresholds of 40 and 120 run on the blurred grey image. The same grey Mat is
        // later sampled by paperContrast, so it must stay unreleased until the finally block.
        Imgproc.Canny(blurred, edges, 40.0, 120.0)

        val workShort = min(work.cols(), work.rows()).toDouble()
        // Half-degree angle steps are used. For a short side of 900, segments must be at least 144
        // pixels long, and gaps up to 31.5 pixels are bridged.
        Imgproc.HoughLinesP(
            edges,
            segments,
            1.0,
            PI / 180.0 / 2.0,
            40,
            workShort * 0.16,
            workShort * 0.035
        )

        // At most 1200 segments are read, which bounds the cost of the per-side candidate loops.
        // Rows without four values are skipped.
        val lines = buildList(min(segments.rows(), 1_200)) {
            repeat(min(segments.rows(), 1_200)) { row ->
                val value = segments.get(row, 0)
                if (value != null && value.size >= 4) add(
                    PaperLine(
                        Point(
                            value[0],
                            value[1]
                        ), Point(value[2], value[3])
                    )
                )
            }
        }
        if (lines.isEmpty()) return null

        val largeRectangle =
            detectLargeDocumentContour(source, regionHint)
        // A large contour, when one is found, replaces the caller's hint as the guide for locating
        // the sides and for the final containment check.
        val effectiveHint = largeRectangle ?: regionHint
        val hint =
            effectiveHint.scaledTo(sourceW, sourceH, workW, workH)
        val hintSides = hint.paperSides()
        // One missing side makes the whole detection fail. The sides are indexed top, right,
        // bottom and left, following paperSides.
        val physical = hintSides.map { side -> findPhysicalSide(lines, side, gray, workShort) ?: return null }
        // When exactly three measured sides agree with the large contour, the outlying side falls back to it.
        val adjusted = if (largeRectangle != null) {
            // Each distance is how far the measured side's midpoint lies from the guiding side
            // along that side's inward normal.
            val distances = hintSides.indices.map { index ->
                val side = hintSides[index]
                val midpoint = physical[index].midpoint()
                abs(
                    (midpoint.x - side.line.from.x) * side.inward.x +
                        (midpoint.y - side.line.from.y) * side.inward.y
                )
            }
            // For a short side of 900 the tolerance is max(8, 22.5) = 22.5 pixels.
            val tolerance = max(8.0, workShort * 0.025)
            if (distances.count { it <= tolerance } == 3) physical.mapIndexed { index, measured ->
                if (distances[index] > tolerance) hintSides[index].line else measured
            } else physical
        } else physical
        // Adjacent sides are intersected in order, giving top-left (left with top), top-right,
        // bottom-right and bottom-left. If any pair has no intersection, the result is null.
        val corners = listOf(
            adjusted[3].intersection(adjusted[0]) ?: return null,
            adjusted[0].intersection(adjusted[1]) ?: return null,
            adjusted[1].intersection(adjusted[2]) ?: return null,
            adjusted[2].intersection(adjusted[3]) ?: return null
        )

        val candidate =
            Quad(corners[0], corners[1], corners[2], corners[3])
        val points = candidate.paperPoints()
        val area = candidate.paperArea()
        val frameArea = workW * workH
        val hintCenter = hint.paperCenter()
        // Corners must fall within [0, width] and [0, height] of the work image. The hint's centre
        // must be inside the quad or on its boundary.
        if (!candidate.isConvex() || area / frameArea !in 0.30..0.96 || points.any { it.x !in 0.0..workW || it.y !in 0.0..workH } || !candidate.containsPaperPoint(
                hintCenter
            )
        ) return null
        return candidate.scaledTo(workW, workH, sourceW, sourceH)
    } finally {
        // The native buffers are released on every exit path, including the early returns above.
        segments.release(); edges.release(); blurred.release(); gray.release(); work.release()
    }
}

/**
 * This route works only when the paper is brighter than the background and sits lower on the third
 * Lab channel. Grey images, or images with too little separation between paper and corners, return
 * null so that the edge route runs.
 */
private fun detectColorSeparatedPaper(work: Mat, hint: Quad): Quad? {
    if (work.channels() < 3) return null
    val rgb = Mat()
    val colour = Mat()
    val mask = Mat()
    val cleanedMask = Mat()
    val hierarchy = Mat()
    // The closing kernel is 2% of the short side, with a minimum of 3. At 900 pixels that gives an
    // 18x18 rectangle.
    val cleanupSize = max(3.0, min(work.cols(), work.rows()) * 0.02)
    val cleanupElement = Imgproc.getStructuringElement(
        Imgproc.MORPH_RECT,
        Size(cleanupSize, cleanupSize)
    )
    val contours = mutableListOf<MatOfPoint>()
    try {
        when (work.channels()) {
            // With 8-bit input, OpenCV stores Lab lightness scaled to 0–255 in channel 0.
            3 -> Imgproc.cvtColor(work, colour, Imgproc.COLOR_BGR2Lab)
            4 -> {
                Imgproc.cvtColor(work, rgb, Imgproc.COLOR_RGBA2RGB)
                Imgproc.cvtColor(rgb, colour, Imgproc.COLOR_RGB2Lab)
            }
        }

        val workWidth = work.cols().toDouble()
        val workHeight = work.rows().toDouble()
        // The paper reference is the mean of a patch covering 45–55% of the width and 40–50% of
        // the height. This assumes the sheet covers that area.
        val paperProbe = colour.patchMean(
            workWidth * 0.45,
            workHeight * 0.40,
            workWidth * 0.10,
            workHeight * 0.10
        )
        val cornerValues = listOf(
            colour.patchMean(
                workWidth * 0.04,
                workHeight * 0.08,
                workWidth * 0.06,
                workHeight * 0.05
            ),
            colour.patchMean(
                workWidth * 0.90,
                workHeight * 0.08,
                workWidth * 0.06,
                workHeight * 0.05
            ),
            colour.patchMean(
                workWidth * 0.04,
                workHeight * 0.88,
                workWidth * 0.06,
                workHeight * 0.05
            ),
            colour.patchMean(
                workWidth * 0.90,
                workHeight * 0.88,
                workWidth * 0.06,
                workHeight * 0.05
            )
        )
        // Averaging the middle two of the four sorted corner means ignores one extreme at each
        // end. Lightness values of 30, 50, 60 and 200 give 55.
        val darkCornerLightness = cornerValues.map { it[0] }.sorted().let {
            (it[1] + it[2]) / 2.0
        }
        val darkCornerValue = cornerValues.map { it[2] }.sorted().let {
            (it[1] + it[2]) / 2.0
        }
        val lightnessMargin = paperProbe[0] - darkCornerLightness
        val valueMargin = darkCornerValue - paperProbe[2]
        // The paper must be at least 40 brighter than the corners and at least 12 lower than them
        // on channel 2.
        if (lightnessMargin < 40.0 || valueMargin < 12.0) return null

        // The lightness floor sits a quarter of the margin below the probe, at most 16 below. The
        // channel 2 ceiling sits 60% of the margin above the probe, also capped at 16. A margin of
        // 40 gives a lightness floor 10 below the probe.
        val lowerLightness = paperProbe[0] - min(16.0, lightnessMargin * 0.25)
        val upperValue = paperProbe[2] + min(16.0, valueMargin * 0.60)
        Core.inRange(
            colour,
            Scalar(lowerLightness, 0.0, 0.0),
            Scalar(255.0, 255.0, upperValue),
            mask
        )
        Imgproc.morphologyEx(mask, cleanedMask, Imgproc.MORPH_CLOSE, cleanupElement)
        // Only outer contours are kept. The largest by area is taken as the sheet.
        Imgproc.findContours(cleanedMask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        val contour = contours.maxByOrNull(Imgproc::contourArea) ?: return null

        val hull = MatOfInt()
        val hullContour = MatOfPoint()
        val rough = MatOfPoint2f()
        val corners = MatOfPoint2f()
        return try {
            Imgproc.convexHull(contour, hull)
            val contourPoints = contour.toArray()
            // The hull returns indices into the contour's points, so they are mapped back to
            // coordinates here.
            val hullPoints = hull.toArray().map { contourPoints[it] }
            hullContour.fromArray(*hullPoints.toTypedArray())
            val maskArea = Imgproc.contourArea(contour)
            val convexArea = Imgproc.contourArea(hullContour)
            // A blob that fills less than 90% of its convex hull is rejected, because it is too
            // ragged to be a single sheet. The max with 1.0 avoids dividing by zero when the hull
            // area is zero.
            if (maskArea / max(convexArea, 1.0) < 0.90) return null

            rough.fromArray(*hullContour.toArray())
            val perimeter = Imgproc.arcLength(rough, true)
            // Tolerances increase from 0.6% to 1.8% of the perimeter. The sequence is lazy, so it
            // stops at the first tolerance that yields a valid quad. Each quad is built from
            // corners before the next call overwrites it.
            listOf(0.006, 0.009, 0.012, 0.015, 0.018)
                .asSequence()
                .mapNotNull { factor ->
                    Imgproc.approxPolyDP(rough, corners, perimeter * factor, true)
                    if (corners.rows() != 4) return@mapNotNull null
                    val quad = createQuad(
                        corners.toArray().map { Point(it.x, it.y) }
                    )
                    val areaRatio = quad.paperArea() / (workWidth * workHeight)
                    if (!quad.isConvex() || areaRatio !in 0.30..0.96) return@mapNotNull null
                    if (quad.paperPoints().any { point ->
                            point.x !in 0.0..workWidth || point.y !in 0.0..workHeight
                        }
                    ) return@mapNotNull null
                    if (!quad.containsPaperPoint(hint.paperCenter())) return@mapNotNull null
                    quad
                }
                .firstOrNull()
        } finally {
            corners.release()
            rough.release()
            hullContour.release()
            hull.release()
        }
    } finally {
        contours.forEach(MatOfPoint::release)
        cleanupElement.release()
        hierarchy.release()
        cleanedMask.release()
        mask.release()
        colour.release()
        rgb.release()
    }
}

private fun Mat.patchMean(x: Double, y: Double, width: Double, height: Double): DoubleArray {
    // The patch is clamped to the Mat. The origin is kept inside the image, and the width and
    // height are kept between 1 and the space remaining, so a patch near an edge shrinks instead
    // of failing.
    val safeX = x.toInt().coerceIn(0, cols() - 1)
    val safeY = y.toInt().coerceIn(0, rows() - 1)
    val safeWidth = width.toInt().coerceIn(1, cols() - safeX)
    val safeHeight = height.toInt().coerceIn(1, rows() - safeY)
    val patch = submat(Rect(safeX, safeY, safeWidth, safeHeight))
    return try {
        // The result holds the per-channel means, so index 0 and index 2 match Lab channels 0 and
        // 2.
        Core.mean(patch).`val`
    } finally {
        patch.release()
    }
}

private fun findPhysicalSide(
    lines: List<PaperLine>,
    hint: HintSide,
    gray: Mat,
    shortSide: Double
): PaperLine? {
    val hintLine = hint.line
    val direction = hintLine.direction
    // A candidate must be at least 20% as long as the hint side and within about 18 degrees of
    // parallel to it (absolute cosine of 0.95 or more).
    val candidates =
        lines.mapNotNull { line ->
            if (line.length < hintLine.length * 0.20 ||
                abs(line.direction.x * direction.x + line.direction.y * direction.y) < 0.95
            ) return@mapNotNull null

            val midpoint = Point((line.from.x + line.to.x) / 2.0, (line.from.y + line.to.y) / 2.0)
            val inwardDistance =
                (midpoint.x - hintLine.from.x) * hint.inward.x + (midpoint.y - hintLine.from.y) * hint.inward.y
            // Negative distances lie outside the hint. Up to 35% of the short side outside is
            // accepted, but only 8% inside.
            if (inwardDistance < -shortSide * 0.35 || inwardDistance > shortSide * 0.08) return@mapNotNull null

            val startProjection =
                (line.from.x - hintLine.from.x) * direction.x + (line.from.y - hintLine.from.y) * direction.y
            val endProjection =
                (line.to.x - hintLine.from.x) * direction.x + (line.to.y - hintLine.from.y) * direction.y
            // The overlap is the part of the segment's projection that falls within the hint side
            // extended by 15% at each end. It must reach 18% of the hint length.
            val overlap =
                max(
                    0.0,
                    min(max(startProjection, endProjection), hintLine.length * 1.15) -
                        max(min(startProjection, endProjection), -hintLine.length * 0.15)
                )
            if (overlap < hintLine.length * 0.18) return@mapNotNull null

            val contrast = paperContrast(gray, line, hint.inward, shortSide) ?: return@mapNotNull null
            // Distances inside the hint are penalised nine times as hard as those outside. With a
            // short side of 900, a segment 90 pixels inside gets a penalty of 1.9, and one 90
            // pixels outside gets 1.1.
            val distancePenalty = 1.0 + max(inwardDistance, 0.0) / shortSide * 8.0 + abs(inwardDistance) / shortSide
            SideEvidence(line, overlap * contrast / distancePenalty)
        }
    val bestSegment = candidates.maxByOrNull { it.score }?.line ?: return null

    val orientation = bestSegment.direction
    val normal = Point(-orientation.y, orientation.x)
    // The best segment always passes this filter itself. Other segments join it only if they are
    // nearly parallel (cosine of 0.985 or more) and their start point lies within max(4, 0.8% of
    // the short side) of its line.
    val collinear = candidates.filter { candidate ->
        val candidateDirection = candidate.line.direction
        abs(candidateDirection.x * orientation.x + candidateDirection.y * orientation.y) >= 0.985 &&
            abs((candidate.line.from.x - bestSegment.from.x) * normal.x + (candidate.line.from.y - bestSegment.from.y) * normal.y) <= max(
            4.0,
            shortSide * 0.008
        )
    }
    val endpoints = collinear.flatMap { listOf(it.line.from, it.line.to) }
    // Four endpoints means at least two segments. With only the best segment there is nothing to
    // fit, so it is returned as it is.
    if (endpoints.size < 4) return bestSegment

    val fitPoints = MatOfPoint2f(*endpoints.map { org.opencv.core.Point(it.x, it.y) }.toTypedArray())
    val fitted = Mat()
    return try {
        // The Huber distance limits the influence of outlying endpoints on the fitted line.
        Imgproc.fitLine(fitPoints, fitted, Imgproc.DIST_HUBER, 0.0, 0.01, 0.01)
        val values = FloatArray(4)
        // fitLine writes a unit direction followed by a point on the line. The line is rebuilt
        // from that point, extending one hint-side length in each direction, so only its position
        // and angle matter to the corner intersections.
        fitted.get(0, 0, values)
        val halfLength = hintLine.length
        PaperLine(
            Point(
                values[2] - values[0] * halfLength,
                values[3] - values[1] * halfLength
            ),
            Point(
                values[2] + values[0] * halfLength,
                values[3] + values[1] * halfLength
            )
        )
    } finally {
        fitted.release()
        fitPoints.release()
    }
}

private fun paperContrast(gray: Mat, line: PaperLine, inward: Point, shortSide: Double): Double? {
    // Samples are taken on both sides of the line, offset by max(5, 0.9% of the short side) along
    // the inward normal. At a short side of 900 the offset is 8.1 pixels.
    val offset = max(5.0, shortSide * 0.009)
    var sum = 0.0
    var samples = 0
    var strongSamples = 0
    // There are twenty evenly spaced samples at positions 1/21 to 20/21, which skips the segment's
    // ends.
    for (sample in 1..20) {
        val position = sample / 21.0
        val samplePoint = Point(
            line.from.x + (line.to.x - line.from.x) * position,
            line.from.y + (line.to.y - line.from.y) * position
        )
        val paper = gray.paperPixel(
            samplePoint.x + inward.x * offset,
            samplePoint.y + inward.y * offset
        ) ?: continue
        val outside = gray.paperPixel(
            samplePoint.x - inward.x * offset,
            samplePoint.y - inward.y * offset
        ) ?: continue
        // A positive difference means the inward side is brighter, so only a bright sheet against
        // a darker surround scores.
        val difference = paper - outside
        sum += difference
        if (difference >= 10.0) strongSamples++
        samples++
    }
    // At least 12 samples must land inside the image. At least 65% of them must differ by 10 or
    // more, so with 20 valid samples, 13 must be strong. The mean difference must also reach 16.
    if (samples < 12 || strongSamples < samples * 0.65) return null
    val contrast = sum / samples
    return if (contrast < 16.0) null else contrast
}

private fun Mat.paperPixel(x: Double, y: Double): Double? {
    val px = x.toInt()
    val py = y.toInt()
    // Coordinates are truncated to ints, and positions outside the image give null so that the
    // caller skips them. Only the first channel is read.
    return if (px in 0 until cols() && py in 0 until rows()) get(py, px)?.firstOrNull() else null
}

/**
 * The fixed clockwise-by-name order sets the side order used throughout: top, right, bottom, left.
 */
private fun Quad.paperPoints() = listOf(topLeft, topRight, bottomRight, bottomLeft)

private fun Quad.paperCenter(): Point {
    val corners = paperPoints()
    return Point(corners.sumOf { it.x } / corners.size, corners.sumOf { it.y } / corners.size)
}

private fun Quad.paperArea(): Double {
    val corners = paperPoints()
    // The shoelace formula is used, and the absolute value makes the area independent of the
    // winding order.
    return abs(corners.indices.sumOf { index ->
        val current = corners[index]
        val next = corners[(index + 1) % corners.size]
        current.x * next.y - next.x * current.y
    }) / 2.0
}

private fun Quad.paperSides(): List<HintSide> {
    val center = paperCenter()
    val corners = paperPoints()
    return corners.indices.map { index ->
        val line = PaperLine(corners[index], corners[(index + 1) % corners.size])
        val direction = line.direction
        var inward = Point(-direction.y, direction.x)
        val midpoint = Point((line.from.x + line.to.x) / 2.0, (line.from.y + line.to.y) / 2.0)
        // The normal is flipped if needed so it points from the side's midpoint toward the corner
        // centroid. Positive inward distances elsewhere therefore always mean toward the interior.
        if ((center.x - midpoint.x) * inward.x + (center.y - midpoint.y) * inward.y < 0)
            inward = Point(-inward.x, -inward.y)
        HintSide(line, inward)
    }
}

private fun Quad.containsPaperPoint(point: Point): Boolean {
    val corners = paperPoints()
    val cross = corners.indices.map { index ->
        val current = corners[index];
        val next = corners[(index + 1) % corners.size]
        (next.x - current.x) * (point.y - current.y) - (next.y - current.y) * (point.x - current.x)
    }
    // The point counts as inside when every edge cross product has the same sign or is zero. This
    // accepts either winding and points on the edges, and is meaningful for convex quads.
    return cross.none { it < 0 } || cross.none { it > 0 }
}
