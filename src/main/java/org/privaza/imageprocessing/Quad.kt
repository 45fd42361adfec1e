package org.privaza.imageprocessing

/**
 * Corners in clockwise order for y growing downward: top-left, top-right, bottom-right,
 * bottom-left.
 */
data class Quad(
    val topLeft: Point,
    val topRight: Point,
    val bottomRight: Point,
    val bottomLeft: Point,
) {
    /**
     * Side i runs from corner i to corner i+1: top, right, bottom, left.
     */
    fun edges(): List<Line> {
        val corners = listOf(topLeft, topRight, bottomRight, bottomLeft)
        return corners.indices.map { Line(corners[it], corners[(it + 1) % corners.size]) }
    }

    /**
     * True when every corner turns the same way; a zero turn (collinear corners) is not convex.
     */
    fun isConvex(): Boolean {
        val sides = edges()
        val turns = sides.indices.map { index ->
            val first = sides[index]
            val second = sides[(index + 1) % sides.size]
            (first.to.x - first.from.x) * (second.to.y - second.from.y) -
                (first.to.y - first.from.y) * (second.to.x - second.from.x)
        }
        return turns.all { it > 0.0 } || turns.all { it < 0.0 }
    }
}

/**
 * Maps a normalized quad (0..1) to pixels: x * xFactor * width, y * yFactor * height.
 */
fun scaledTo(quad: Quad, xFactor: Double, yFactor: Double, width: Double, height: Double): Quad =
    quad.scaledTo(1.0, 1.0, xFactor * width, yFactor * height)
