/*
 * Gives point and quad geometry helpers: distance between two points, building a Quad from four
 * unordered vertices by sorting them by angle around their centroid, and rescaling a Quad between
 * image sizes with separate x and y factors.
 */
package org.privaza.imageprocessing

import kotlin.math.atan2
import kotlin.math.hypot

fun norm(p1: Point, p2: Point): Double =
    hypot(p2.x - p1.x, p2.y - p1.y)

fun createQuad(vertices: List<Point>): Quad {
    // Throws IllegalArgumentException unless exactly four vertices are given.
    require(vertices.size == 4)

    val cx = vertices.map { it.x }.average()
    val cy = vertices.map { it.y }.average()

    // Order vertices by their angle around the centroid
    val sorted = vertices.sortedBy {
        // With y growing downward, a square centred at the origin gives angles of -135°, -45°, 45°
        // and 135°, so the ascending order is top-left, top-right, bottom-right, bottom-left.
        atan2(it.y - cy, it.x - cx)
    }

    return Quad(
        topLeft = sorted[0],
        topRight = sorted[1],
        bottomRight = sorted[2],
        bottomLeft = sorted[3],
    )
}

fun Quad.scaledTo(fromWidth: Double, fromHeight: Double, toWidth: Double, toHeight: Double): Quad {
    // X and y scale separately, so mapping 1000x800 to 500x400 gives sx = sy = 0.5.
    val sx = toWidth / fromWidth
    val sy = toHeight / fromHeight

    return Quad(
        topLeft = topLeft.scaled(sx, sy),
        topRight = topRight.scaled(sx, sy),
        bottomRight = bottomRight.scaled(sx, sy),
        bottomLeft = bottomLeft.scaled(sx, sy),
    )
}

fun Quad.scaledTo(fromWidth: Int, fromHeight: Int, toWidth: Int, toHeight: Int) =
    scaledTo(
        fromWidth.toDouble(),
        fromHeight.toDouble(),
        toWidth.toDouble(),
        toHeight.toDouble()
    )

fun Point.scaled(scaleX: Double, scaleY: Double): Point =
    Point(x * scaleX, y * scaleY)
