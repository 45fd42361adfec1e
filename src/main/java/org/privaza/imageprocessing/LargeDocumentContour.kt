/*
 * Finds a large four-sided outline in an image, optionally checked against a prior quadrilateral
 * given in source pixels. The image is shrunk so its longer side is at most 1200 pixels, then
 * converted to gray and blurred. Two Canny passes are merged and dilated, and the contours of that
 * map are reduced to convex hulls and approximated to four corners. When a prior exists, a second
 * candidate is built by snapping each prior side to a nearby Hough segment, and every candidate
 * must pass the overlap and credibility tests against the prior. The largest survivor is nudged
 * inward using the undilated edges and scaled back to source size.
 */
package org.privaza.imageprocessing

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Half-width of the square dilation kernel, which is 5x5 here; it is also the largest inward shift
 * tried when sides are aligned back to the raw edges.
 */
private const val EDGE_DILATION_RADIUS_PIXELS = 2
/**
 * Added to any chosen nonzero shift, so a best offset of 2 moves a side 3 pixels inward.
 */
private const val EDGE_PIXEL_CENTER_INSET = 1.0
/**
 * A shift needs support of at least 0.18 and a gain of at least 0.08 over the unshifted side:
 * support 0.30 against 0.20 passes, but 0.25 against 0.20 does not.
 */
private const val EDGE_REFINEMENT_MINIMUM_GAIN = 0.08
private const val EDGE_REFINEMENT_MINIMUM_SUPPORT = 0.18
/**
 * Samples span fractions 0.06 to 0.94 of each side, so the ends near the corners are skipped.
 */
private const val EDGE_REFINEMENT_SAMPLE_END = 0.94
private const val EDGE_REFINEMENT_SAMPLE_START = 0.06

/**
 * Returns null for empty images, images under 64 pixels on either side, or when no candidate
 * passes.
 */
fun detectLargeDocumentContour(source: Mat, priorInSource: Quad?): Quad? {
    if (source.empty() || source.cols() < 64 || source.rows() < 64) return null

    // A 4000x3000 image gives a scale of 0.3, so detection runs on 1200x900; smaller images keep a
    // scale of 1 and are copied unchanged.
    val detectionScale = min(1.0, 1200.0 / max(source.cols(), source.rows()))
    val resized = Mat()
    if (detectionScale < 1.0) {
        Imgproc.resize(
            source,
            resized,
            Size(source.cols() * detectionScale, source.rows() * detectionScale)
        )
    } else {
        source.copyTo(resized)
    }

    val gray = Mat()
    // Three channels are read as BGR and four as RGBA; any other count is used as is.
    when (resized.channels()) {
        3 -> Imgproc.cvtColor(resized, gray, Imgproc.COLOR_BGR2GRAY)
        4 -> Imgproc.cvtColor(resized, gray, Imgproc.COLOR_RGBA2GRAY)
        else -> resized.copyTo(gray)
    }

    val blurred = Mat()
    Imgproc.GaussianBlur(gray, blurred, Size(5.0, 5.0), 0.0)

    val lowEdges = Mat()
    val highEdges = Mat()
    var bestQuad: Quad? = null
    var bestArea = 0.0
    // The lower threshold pair keeps weaker gradients and the higher pair only strong ones; their
    // union feeds the contour search.
    Imgproc.Canny(blurred, lowEdges, 35.0, 110.0)
    Imgproc.Canny(blurred, highEdges, 75.0, 200.0)

    val combinedEdges = Mat()
    Core.bitwise_or(lowEdges, highEdges, combinedEdges)
    // The clone leaves combinedEdges undilated for the final inward alignment.
    val dilatedEdges = combinedEdges.clone()
    val structuringElement = Imgproc.getStructuringElement(
        Imgproc.MORPH_RECT,
        Size((EDGE_DILATION_RADIUS_PIXELS * 2 + 1).toDouble(), (EDGE_DILATION_RADIUS_PIXELS * 2 + 1).toDouble())
    )
    // Dilation joins broken border pixels into connected contours, but it shifts them outward by
    // up to the radius.
    Imgproc.dilate(dilatedEdges, dilatedEdges, structuringElement)

    val contours = ArrayList<MatOfPoint>()
    val hierarchy = Mat()
    // RETR_LIST returns every contour without nesting, so the inner and outer boundaries of a
    // thick edge both become candidates.
    Imgproc.findContours(
        dilatedEdges,
        contours,
        hierarchy,
        Imgproc.RETR_LIST,
        Imgproc.CHAIN_APPROX_SIMPLE
    )

    val imageArea = resized.cols().toDouble() * resized.rows().toDouble()
    val imageDiagonal = hypot(resized.cols().toDouble(), resized.rows().toDouble())
    // The prior is mapped into the resized frame so that areas and distances share units.
    val priorInDetectionSpace = priorInSource?.scaledTo(
        source.cols().toDouble(),
        source.rows().toDouble(),
        resized.cols().toDouble(),
        resized.rows().toDouble()
    )

    for (contour in contours) {
        val points = contour.toArray()
        val hullIndices = MatOfInt()
        Imgproc.convexHull(contour, hullIndices)
        val hullPoints = hullIndices.toArray().map { points[it] }
        hullIndices.release()
        // Fewer than four hull points cannot give a quad.
        if (hullPoints.size < 4) continue

        val contour2f = MatOfPoint2f(*hullPoints.toTypedArray())
        val areaRatio = abs(Imgproc.contourArea(contour2f)) / imageArea
        // A 600x400 outline in a 1200x900 frame has a ratio of about 0.22 and is skipped.
        if (areaRatio !in 0.30..0.96) {
            contour2f.release()
            continue
        }

        val perimeter = Imgproc.arcLength(contour2f, true)
        // Try progressively coarser approximations until a four-corner polygon appears.
        listOf(0.012, 0.018, 0.025, 0.035).forEach { epsilonScale ->
            val approx = MatOfPoint2f()
            // The tolerance is a fraction of the perimeter, so a perimeter of 3000 gives 36, 54,
            // 75 and 105 pixels. Every level that yields four points competes, not only the first.
            Imgproc.approxPolyDP(contour2f, approx, perimeter * epsilonScale, true)
            if (approx.total() != 4L) {
                approx.release()
                return@forEach
            }

            val approxInt = MatOfPoint()
            // Convexity is tested on an integer copy, while the quad is built from the float
            // corners.
            approx.convertTo(approxInt, CvType.CV_32S)
            val convex = Imgproc.isContourConvex(approxInt)
            approxInt.release()
            val quad = if (convex) {
                // If construction throws, the approximation counts as no quad.
                runCatching {
                    createQuad(approx.toArray().map { Point(it.x, it.y) })
                }.getOrNull()
            } else null
            approx.release()

            // With no prior, both checks pass and the largest convex quad wins.
            if (quad != null &&
                quad.overlapsPriorEvidence(priorInDetectionSpace) &&
                quad.isCredibleCorrectionOf(priorInDetectionSpace, imageArea, imageDiagonal)
            ) {
                val currentArea = quad.area()
                if (currentArea > bestArea) {
                    bestArea = currentArea
                    bestQuad = quad
                }
            }
        }
        contour2f.release()
    }

    // Only runs when a prior exists; Hough works on the dilated map.
    val densePriorRefinement = priorInDetectionSpace
        ?.let { refinePriorFromEdgeLines(dilatedEdges, it, resized.cols(), resized.rows()) }
    // The Hough candidate has not been checked yet, so both candidates are filtered again,
    // including the 30–96% area rule. The largest is then aligned against the undilated edges.
    val detectionSpaceQuad = listOfNotNull(bestQuad, densePriorRefinement)
        .filter { it.overlapsPriorEvidence(priorInDetectionSpace) }
        .filter {
            it.isCredibleCorrectionOf(priorInDetectionSpace, imageArea, imageDiagonal)
        }
        .filter { it.area() / imageArea in 0.30..0.96 }
        .maxByOrNull(Quad::area)
        ?.let { alignDilatedEdgesToRawEvidence(it, combinedEdges) }
    // The detection size is read before resized is released, because the final scaling needs it.
    val detectionWidth = resized.cols().toDouble()
    val detectionHeight = resized.rows().toDouble()
    contours.forEach(MatOfPoint::release)
    hierarchy.release()
    structuringElement.release()
    dilatedEdges.release()
    combinedEdges.release()
    highEdges.release()
    lowEdges.release()
    blurred.release()
    gray.release()
    resized.release()
    return detectionSpaceQuad?.scaledTo(
        detectionWidth,
        detectionHeight,
        source.cols().toDouble(),
        source.rows().toDouble()
    )
}

/**
 * Snaps each prior side to its best-scoring Hough segment and intersects neighbouring lines to get
 * new corners. The result is kept only if at least three sides matched, it stays near the frame,
 * it is convex and it is at least 5% larger than the prior.
 */
private fun refinePriorFromEdgeLines(edges: Mat, prior: Quad, width: Int, height: Int): Quad? {
    val segments = Mat()
    val shortestSide = min(width, height).toDouble()
    // Uses 1-pixel and 1-degree bins and 45 votes. On a 900-pixel shorter side, segments must be
    // at least 108 pixels long and gaps up to 49.5 pixels are bridged.
    Imgproc.HoughLinesP(
        edges,
        segments,
        1.0,
        Math.PI / 180.0,
        45,
        shortestSide * 0.12,
        shortestSide * 0.055
    )
    // Each row holds x1, y1, x2, y2; short or missing rows are dropped.
    val detectedLines = (0 until segments.rows()).mapNotNull { index ->
        val values = segments.get(index, 0) ?: return@mapNotNull null
        if (values.size < 4) {
            null
        } else {
            SearchLine(Point(values[0], values[1]), Point(values[2], values[3]))
        }
    }
    segments.release()
    if (detectedLines.isEmpty()) return null

    val priorCenter = prior.center()
    val originalLines = prior.edges().map { SearchLine(it.from, it.to) }
    var matchedLines = 0
    val refinedLines = originalLines.map { original ->
        val originalLength = original.length()
        if (originalLength < 1.0) return@map original

        val direction = original.unitDirection()
        val midpoint = original.midpoint()
        // The perpendicular is flipped to point away from the prior center, so positive distances
        // lie outside the prior.
        val initialOutward = Point(-direction.y, direction.x)
        val centerDirection = Point(midpoint.x - priorCenter.x, midpoint.y - priorCenter.y)
        val outward = if (initialOutward.dot(centerDirection) < 0.0) {
            Point(-initialOutward.x, -initialOutward.y)
        } else {
            initialOutward
        }
        // On 1200x900, candidates may lie up to 336 pixels outside the side and 22.5 pixels inside
        // it.
        val maximumOutsideDistance = max(width, height) * 0.28
        val maximumInsideDistance = -shortestSide * 0.025

        detectedLines
            .mapNotNull { candidate ->
                val directionAlignment = abs(direction.dot(candidate.unitDirection()))
                // An alignment of 0.94 allows roughly 20 degrees of tilt.
                if (directionAlignment < 0.94) return@mapNotNull null

                val distances = listOf(candidate.from, candidate.to).map { point ->
                    Point(point.x - original.from.x, point.y - original.from.y).dot(outward)
                }
                val averageDistance = distances.average()
                if (averageDistance !in maximumInsideDistance..maximumOutsideDistance) {
                    return@mapNotNull null
                }

                val alongCoordinates = listOf(candidate.from, candidate.to).map { point ->
                    Point(point.x - original.from.x, point.y - original.from.y).dot(direction)
                }
                // Overlap along the side is clipped to the side extended by 12% at each end, and
                // it must reach 28% of the side's length.
                val overlap = maxOf(
                    0.0,
                    min(alongCoordinates.max(), originalLength * 1.12) -
                        max(alongCoordinates.min(), -originalLength * 0.12)
                )
                if (overlap < originalLength * 0.28) return@mapNotNull null

                // For overlap 300, alignment 1, a 400-pixel candidate on a 300-pixel side and 50
                // pixels outward, the score is 300 + 96 − 4 = 392. Candidates lying inside get no
                // distance penalty.
                val score = overlap * directionAlignment +
                    min(candidate.length(), originalLength * 1.4) * 0.24 -
                    max(averageDistance, 0.0) * 0.08
                ScoredLine(candidate, score)
            }
            .maxByOrNull(ScoredLine::score)
            ?.let {
                // Sides with no candidate keep the prior line and are not counted.
                matchedLines += 1
                it.line
            }
            ?: original
    }
    if (matchedLines < 3) return null

    fun cornerBetween(first: Int, second: Int): Point? =
        intersection(refinedLines[first], refinedLines[second])

    // When adjacent lines are nearly parallel, the prior's corner is kept.
    val refined = Quad(
        cornerBetween(3, 0) ?: prior.topLeft,
        cornerBetween(0, 1) ?: prior.topRight,
        cornerBetween(1, 2) ?: prior.bottomRight,
        cornerBetween(2, 3) ?: prior.bottomLeft
    )
    // Corners may fall up to 8% of the shorter side outside the frame.
    val outerMargin = shortestSide * 0.08
    val inside = refined.points().all { point ->
        point.x in -outerMargin..(width + outerMargin) &&
            point.y in -outerMargin..(height + outerMargin)
    }
    return refined.takeIf { inside && it.isConvex() && it.area() >= prior.area() * 1.05 }
}

private fun Point.dot(other: Point): Double = x * other.x + y * other.y

/**
 * Intersects the infinite lines through both segments and returns null when they are near
 * parallel. For (0,0)-(2,0) and (1,-1)-(1,1) the denominator is 4 and the result is (1,0).
 */
private fun intersection(first: SearchLine, second: SearchLine): Point? {
    val firstX = first.from.x - first.to.x
    val firstY = first.from.y - first.to.y
    val secondX = second.from.x - second.to.x
    val secondY = second.from.y - second.to.y
    val denominator = firstX * secondY - firstY * secondX
    if (abs(denominator) < 1e-8) return null

    val firstCross = first.from.x * first.to.y - first.from.y * first.to.x
    val secondCross = second.from.x * second.to.y - second.from.y * second.to.x
    return Point(
        (firstCross * secondX - firstX * secondCross) / denominator,
        (firstCross * secondY - firstY * secondCross) / denominator
    )
}

/**
 * Perimeter order, as the polygon and area code expects.
 */
private fun Quad.points(): List<Point> = listOf(topLeft, topRight, bottomRight, bottomLeft)

/**
 * Requires at least 85% of the prior's area and at least two of its four corners or center inside
 * or on this quad. With the false flag, pointPolygonTest returns only +1, 0 or −1.
 */
private fun Quad.overlapsPriorEvidence(prior: Quad?): Boolean {
    if (prior == null) return true
    if (area() < prior.area() * 0.85) return false

    val polygon = MatOfPoint2f(
        topLeft.toCv(),
        topRight.toCv(),
        bottomRight.toCv(),
        bottomLeft.toCv()
    )
    return try {
        listOf(
            prior.topLeft,
            prior.topRight,
            prior.bottomRight,
            prior.bottomLeft,
            prior.center()
        ).count { Imgproc.pointPolygonTest(polygon, it.toCv(), false) >= 0.0 } >= 2
    } finally {
        polygon.release()
    }
}

/**
 * A prior covering under half the image must be beaten by at least 15% in area. A larger prior
 * allows area ratios of 0.85 to 1.35 and corner moves up to 8% of the diagonal, which is 120
 * pixels on 1200x900.
 */
private fun Quad.isCredibleCorrectionOf(
    prior: Quad?,
    imageArea: Double,
    imageDiagonal: Double
): Boolean {
    if (prior == null) return true

    val priorArea = prior.area().coerceAtLeast(1.0)
    val priorCoverage = priorArea / imageArea.coerceAtLeast(1.0)
    val areaRatio = area() / priorArea
    if (priorCoverage < 0.50) return areaRatio >= 1.15

    return areaRatio in 0.85..1.35 &&
        maxCornerDistanceTo(prior) / imageDiagonal.coerceAtLeast(1.0) <= 0.08
}

/**
 * Corners are paired by position name, not by nearest match.
 */
private fun Quad.maxCornerDistanceTo(other: Quad): Double = listOf(
    topLeft to other.topLeft,
    topRight to other.topRight,
    bottomRight to other.bottomRight,
    bottomLeft to other.bottomLeft
).maxOf { (first, second) -> hypot(first.x - second.x, first.y - second.y) }

/**
 * Average of the four vertices, not the area centroid.
 */
private fun Quad.center(): Point = Point(
    (topLeft.x + topRight.x + bottomRight.x + bottomLeft.x) / 4.0,
    (topLeft.y + topRight.y + bottomRight.y + bottomLeft.y) / 4.0
)

// Dilation pushes edges outward; shift each side inward where the undilated edges support it better.
private fun alignDilatedEdgesToRawEvidence(quad: Quad, rawEdges: Mat): Quad {
    // Sides are walked in perimeter order, so line i joins corner i to corner i+1.
    if (rawEdges.empty()) return quad

    val center = quad.center()
    val lines = quad.points().indices.map { index ->
        val from = quad.points()[index]
        val to = quad.points()[(index + 1) % 4]
        val length = hypot(to.x - from.x, to.y - from.y)
        // Non-local return: a degenerate side leaves the whole quad unchanged.
        if (length < 1e-9) return quad

        val initialNormal = Point(-(to.y - from.y) / length, (to.x - from.x) / length)
        val midpoint = Point((from.x + to.x) / 2.0, (from.y + to.y) / 2.0)
        val inward = Point(center.x - midpoint.x, center.y - midpoint.y)
        // Unlike the Hough step, this normal is flipped to point toward the center.
        val normal = if (initialNormal.x * inward.x + initialNormal.y * inward.y < 0.0) {
            Point(-initialNormal.x, -initialNormal.y)
        } else {
            initialNormal
        }

        val supports = (0..EDGE_DILATION_RADIUS_PIXELS).associateWith { inwardOffset ->
            rawEdgeSupport(rawEdges, from, to, normal, inwardOffset.toDouble())
        }
        val current = supports.getValue(0)
        // The map is never empty; on ties the earlier, smaller offset wins.
        val best = supports.maxByOrNull { it.value }!!
        val inwardOffset = if (
            best.key > 0 &&
            best.value >= EDGE_REFINEMENT_MINIMUM_SUPPORT &&
            best.value - current >= EDGE_REFINEMENT_MINIMUM_GAIN
        ) best.key + EDGE_PIXEL_CENTER_INSET else 0.0

        SearchLine(
            Point(
                from.x + normal.x * inwardOffset,
                from.y + normal.y * inwardOffset
            ),
            Point(
                to.x + normal.x * inwardOffset,
                to.y + normal.y * inwardOffset
            )
        )
    }

    // If any two adjacent shifted lines are parallel, the input quad is returned.
    val corrected = Quad(
        intersection(lines[3], lines[0]) ?: return quad,
        intersection(lines[0], lines[1]) ?: return quad,
        intersection(lines[1], lines[2]) ?: return quad,
        intersection(lines[2], lines[3]) ?: return quad
    )
    // A non-convex result falls back to the input.
    return corrected.takeIf(Quad::isConvex) ?: quad
}

/**
 * Returns the fraction of in-frame samples along the shifted side that have a raw edge pixel at
 * the sample or one step along the side.
 */
private fun rawEdgeSupport(
    rawEdges: Mat,
    from: Point,
    to: Point,
    inwardNormal: Point,
    inwardOffset: Double
): Double {
    val edgeLength = hypot(to.x - from.x, to.y - from.y)
    if (edgeLength < 1.0) return 0.0

    val along = Point((to.x - from.x) / edgeLength, (to.y - from.y) / edgeLength)
    // About one sample per pixel, clamped: a 10-pixel side gets 32 samples and an 800-pixel side
    // gets 512.
    val sampleCount = edgeLength.toInt().coerceIn(32, 512)
    var matched = 0
    var sampled = 0

    repeat(sampleCount) { index ->
        val fraction = EDGE_REFINEMENT_SAMPLE_START +
            (EDGE_REFINEMENT_SAMPLE_END - EDGE_REFINEMENT_SAMPLE_START) *
            index.toDouble() / (sampleCount - 1).coerceAtLeast(1)
        val x = from.x + (to.x - from.x) * fraction + inwardNormal.x * inwardOffset
        val y = from.y + (to.y - from.y) * fraction + inwardNormal.y * inwardOffset
        val column = x.toInt()
        val row = y.toInt()
        // Samples outside the image neither match nor count toward the denominator.
        if (column !in 0 until rawEdges.cols() || row !in 0 until rawEdges.rows()) return@repeat

        sampled += 1
        // Neighbours are checked along the side, not across it, so small breaks are tolerated but
        // parallel offsets are not.
        val hasAlongDirectionNeighbor = (-1..1).any { lateral ->
            val nextColumn = (column + along.x * lateral).toInt()
            val nextRow = (row + along.y * lateral).toInt()
            nextColumn in 0 until rawEdges.cols() &&
                nextRow in 0 until rawEdges.rows() &&
                (rawEdges.get(nextRow, nextColumn)?.getOrNull(0) ?: 0.0) > 0.0
        }
        if (hasAlongDirectionNeighbor) matched += 1
    }

    // Returns 0 when no sample fell inside the image.
    return if (sampled == 0) 0.0 else matched.toDouble() / sampled
}

/**
 * Shoelace formula; the absolute value makes winding irrelevant. The square (0,0), (10,0),
 * (10,10), (0,10) sums to 200 and gives 100.
 */
private fun Quad.area(): Double {
    val points = listOf(topLeft, topRight, bottomRight, bottomLeft)
    var sum = 0.0
    for (index in points.indices) {
        val current = points[index]
        val next = points[(index + 1) % points.size]
        sum += current.x * next.y - next.x * current.y
    }
    return abs(sum) / 2.0
}
