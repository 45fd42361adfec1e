package org.privaza.imageprocessing

import kotlin.math.abs
import kotlin.math.hypot

internal data class PaperLine(val from: Point, val to: Point) {
    val length get() = hypot(to.x - from.x, to.y - from.y)

    /**
     * Unit vector; a zero-length line gives 0/0, so every component becomes NaN.
     */
    val direction: Point get() {
        val len = length
        return Point((to.x - from.x) / len, (to.y - from.y) / len)
    }

    fun midpoint() = Point((from.x + to.x) / 2, (from.y + to.y) / 2)

    fun intersection(other: PaperLine): Point? {
        val d1x = to.x - from.x
        val d1y = to.y - from.y
        val d2x = other.to.x - other.from.x
        val d2y = other.to.y - other.from.y

        // Lines ==> L1(t) = P0 + t(P1 - P0) and L2(s) = Q0 + s(Q1 - Q0)
        // Intersection when L1(t) == L2(s)
        // (P0.x + t*d1x - s*d2x = Q0.x) && (P0.y + t*d1y - s*d2y = Q0.y)
        // Cramer's Rule : Ax=B where `x` is the vector [t, s] (desired result).
        // And A = [[d1x, -d2x], [d1y, -d2y]], B = [Q0.x - P0.x, Q0.y - P0.y]
        // Solving leads to :
        // t = ((Q0.x - P0.x)*(Q1.y - Q0.y) - (Q0.y - P0.y)*(Q1.x - Q0.x))/((P1.x - P0.x)*(Q1.y - Q0.y) - (P1.y - P0.y)*(Q1.x - Q0.x))

        val det = d1x * d2y - d1y * d2x
        if (abs(det) < 1e-6) return null // Lines are parallel or collinear

        // Solves for t only, on the infinite lines: t outside [0, 1] still returns a point beyond
        // the segments.
        val t = ((other.from.x - from.x) * d2y - (other.from.y - from.y) * d2x) / det
        return Point(from.x + t * d1x, from.y + t * d1y)
    }
}
