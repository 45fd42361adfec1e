/*
 * A segment between two points; unitDirection divides by the length, so a zero-length line gives
 * NaN components.
 */
package org.privaza.imageprocessing

import kotlin.math.hypot

internal data class SearchLine(val from: Point, val to: Point) {
    fun length() = hypot(to.x - from.x, to.y - from.y)

    fun unitDirection(): Point {
        val length = length()
        return Point((to.x - from.x) / length, (to.y - from.y) / length)
    }

    fun midpoint() = Point((from.x + to.x) / 2, (from.y + to.y) / 2)
}
