/*
 * Chooses which document quad to use for capture from up to three candidates, all in source-image
 * pixel coordinates. The visible quad is used only if it is convex, lies inside the image and
 * covers enough of it. A verified quad can replace it when their corners stay close and their
 * areas are similar. When bidirectional refinement is off, the tolerances are tighter and the
 * verified quad must also enclose the visible one. With no usable visible quad, a non-null
 * verified quad is returned as is; otherwise the model quad is used only if it passes stricter
 * size and shape checks, else null.
 */
package org.privaza.imageprocessing

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Passes every argument unchanged to selectDocumentQuadForCapture.
 */
fun prepareDocumentQuadForCapture(
    verifiedSourceQuad: Quad?,
    visibleSourceQuad: Quad?,
    modelSourceQuad: Quad?,
    sourceSize: ImageSize,
    allowBidirectionalRefinement: Boolean = true,
): Quad? = selectDocumentQuadForCapture(
    verifiedSourceQuad = verifiedSourceQuad,
    visibleSourceQuad = visibleSourceQuad,
    modelSourceQuad = modelSourceQuad,
    sourceSize = sourceSize,
    allowBidirectionalRefinement = allowBidirectionalRefinement,
)

fun selectDocumentQuadForCapture(
    verifiedSourceQuad: Quad?,
    visibleSourceQuad: Quad?,
    modelSourceQuad: Quad?,
    sourceSize: ImageSize,
    allowBidirectionalRefinement: Boolean = true,
): Quad? {
    val visible = visibleSourceQuad?.takeIf { isValidVisibleCapture(it, sourceSize) }
    val verified = verifiedSourceQuad

    if (visible != null) {
        if (verified != null) {
            val agreement = maxNormalizedCornerDistanceTo(verified, visible, sourceSize)
            // Ratio of verified area to visible area, with the visible area clamped to at least 1
            // to avoid dividing by zero. Example: 130000 / 100000 gives 1.3, which passes the
            // 0.50..1.60 range but fails the 1.00..1.08 range.
            val areaRatio = area(verified) / area(visible).coerceAtLeast(1.0)
            // Without bidirectional refinement the verified quad may only slightly enclose the visible one.
            val refinementAccepted = isValidVisibleCapture(verified, sourceSize) && when {
                // Agreement is a fraction of the image diagonal. For 1920x1080 the diagonal is
                // about 2203 px, so 0.10 allows about 220 px per corner and 0.015 about 33 px.
                allowBidirectionalRefinement -> agreement <= MAX_REFINEMENT_CORNER_DISTANCE &&
                    areaRatio in MIN_REFINEMENT_AREA_RATIO..MAX_REFINEMENT_AREA_RATIO
                else -> agreement <= AR_REFINEMENT_CORNER_DISTANCE &&
                    areaRatio in AR_REFINEMENT_MIN_AREA_RATIO..AR_REFINEMENT_MAX_AREA_RATIO &&
                    containsVisibleQuad(verified, visible)
            }
            if (refinementAccepted) return verified
        }
        // Reached when there is no verified quad or it failed the refinement checks.
        return visible
    }

    if (verified == null) {
        // Only when there is no valid visible quad and no verified quad; the model quad must pass
        // the stricter fallback test.
        return modelSourceQuad?.takeIf { isCredibleCaptureFallback(it, sourceSize) }
    }
    return verified
}

private fun area(quad: Quad): Double =
    polygonArea(listOf(quad.topLeft, quad.topRight, quad.bottomRight, quad.bottomLeft))

private fun maxNormalizedCornerDistanceTo(
    quad: Quad,
    other: Quad,
    sourceSize: ImageSize,
): Double {
    val diagonal = hypot(sourceSize.width, sourceSize.height).coerceAtLeast(1.0)
    val corners = listOf(
        quad.topLeft,
        quad.topRight,
        quad.bottomRight,
        quad.bottomLeft,
    )
    val otherCorners = listOf(
        other.topLeft,
        other.topRight,
        other.bottomRight,
        other.bottomLeft,
    )
    // Corners are paired by label in the order TL, TR, BR, BL. The same outline with shifted
    // corner labels therefore scores a large distance.
    return corners.zip(otherCorners)
        .maxOf { (point, otherPoint) -> norm(point, otherPoint) } / diagonal
}

private fun isValidVisibleCapture(quad: Quad, sourceSize: ImageSize): Boolean {
    if (sourceSize.width <= 0.0 || sourceSize.height <= 0.0 || !quad.isConvex()) return false
    val corners = listOf(quad.topLeft, quad.topRight, quad.bottomRight, quad.bottomLeft)
    // The range is closed, so corners lying exactly on the image border are accepted.
    if (corners.any { it.x !in 0.0..sourceSize.width || it.y !in 0.0..sourceSize.height }) return false

    // Example: a 600x800 quad in a 1080x1920 image gives 480000 / 2073600, about 0.23, which is
    // inside 0.08..0.98.
    val areaRatio = polygonArea(corners) / (sourceSize.width * sourceSize.height)
    if (areaRatio !in MIN_VISIBLE_AREA_RATIO..MAX_VISIBLE_AREA_RATIO) return false

    // Extents of the bounding box, so a quad with enough area but almost no width or height is
    // still rejected.
    val widthRatio = (corners.maxOf { it.x } - corners.minOf { it.x }) / sourceSize.width
    val heightRatio = (corners.maxOf { it.y } - corners.minOf { it.y }) / sourceSize.height
    return widthRatio >= MIN_VISIBLE_DIMENSION_RATIO &&
        heightRatio >= MIN_VISIBLE_DIMENSION_RATIO
}

private fun isCredibleCaptureFallback(quad: Quad, sourceSize: ImageSize): Boolean {
    if (sourceSize.width <= 0.0 || sourceSize.height <= 0.0 || !quad.isConvex()) return false
    val corners = listOf(quad.topLeft, quad.topRight, quad.bottomRight, quad.bottomLeft)
    if (corners.any { it.x !in 0.0..sourceSize.width || it.y !in 0.0..sourceSize.height }) return false

    val sourceAreaRatio = polygonArea(corners) / (sourceSize.width * sourceSize.height)
    if (sourceAreaRatio !in MIN_FALLBACK_AREA_RATIO..MAX_FALLBACK_AREA_RATIO) return false

    // Opposite sides are averaged so that perspective skew largely cancels out. Example: average
    // sides of 700 and 1000 give an aspect of about 1.43, which is accepted, while a square gives
    // 1.0 and is rejected.
    val widthA = norm(quad.topLeft, quad.topRight)
    val widthB = norm(quad.bottomLeft, quad.bottomRight)
    val heightA = norm(quad.topLeft, quad.bottomLeft)
    val heightB = norm(quad.topRight, quad.bottomRight)
    val averageWidth = (widthA + widthB) / 2.0
    val averageHeight = (heightA + heightB) / 2.0
    val shortSide = minOf(averageWidth, averageHeight).coerceAtLeast(1.0)
    val aspectRatio = maxOf(averageWidth, averageHeight) / shortSide
    if (aspectRatio !in MIN_FALLBACK_ASPECT_RATIO..MAX_FALLBACK_ASPECT_RATIO) return false

    val widthRatio = (corners.maxOf { it.x } - corners.minOf { it.x }) / sourceSize.width
    val heightRatio = (corners.maxOf { it.y } - corners.minOf { it.y }) / sourceSize.height
    return widthRatio >= MIN_FALLBACK_DIMENSION_RATIO &&
        heightRatio >= MIN_FALLBACK_DIMENSION_RATIO
}

private const val MIN_VISIBLE_AREA_RATIO = 0.08
private const val MAX_VISIBLE_AREA_RATIO = 0.98
private const val MIN_VISIBLE_DIMENSION_RATIO = 0.20
private const val MIN_FALLBACK_AREA_RATIO = 0.38
private const val MAX_FALLBACK_AREA_RATIO = 0.94
private const val MIN_FALLBACK_ASPECT_RATIO = 1.15
private const val MAX_FALLBACK_ASPECT_RATIO = 2.25
private const val MIN_FALLBACK_DIMENSION_RATIO = 0.45
private const val MAX_REFINEMENT_CORNER_DISTANCE = 0.10
private const val MIN_REFINEMENT_AREA_RATIO = 0.50
private const val MAX_REFINEMENT_AREA_RATIO = 1.60

/**
 * These tolerances apply only without bidirectional refinement: the verified quad must be between
 * 0 and 8 percent larger than the visible one.
 */
private const val AR_REFINEMENT_CORNER_DISTANCE = 0.015
private const val AR_REFINEMENT_MIN_AREA_RATIO = 1.00
private const val AR_REFINEMENT_MAX_AREA_RATIO = 1.08

// A point counts as outside when it lies more than one pixel on opposite sides of two edges.
private fun containsVisibleQuad(quad: Quad, other: Quad): Boolean {
    val corners = listOf(quad.topLeft, quad.topRight, quad.bottomRight, quad.bottomLeft)
    return listOf(other.topLeft, other.topRight, other.bottomRight, other.bottomLeft).all { point ->
        val signedDistances = corners.indices.map { index ->
            val a = corners[index]
            val b = corners[(index + 1) % corners.size]
            // The cross product divided by the edge length is the signed perpendicular distance of
            // the point from edge a→b, in pixels.
            val cross = (b.x - a.x) * (point.y - a.y) - (b.y - a.y) * (point.x - a.x)
            cross / norm(a, b).coerceAtLeast(1.0)
        }
        // Only disagreement in sign is checked, so the test works whether the quad winds clockwise
        // or counterclockwise.
        val hasNegative = signedDistances.any { it < -1.0 }
        val hasPositive = signedDistances.any { it > 1.0 }
        !(hasNegative && hasPositive)
    }
}

private fun polygonArea(points: List<Point>): Double {
    var signedArea = 0.0
    for (i in points.indices) {
        val current = points[i]
        val next = points[(i + 1) % points.size]
        // Shoelace terms; abs below removes the effect of winding direction. An empty list yields
        // 0.
        signedArea += current.x * next.y - next.x * current.y
    }
    return abs(signedArea) / 2.0
}
