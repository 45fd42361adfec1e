/*
 * A segment between two points, whose length comes from the top-level norm.
 */
package org.privaza.imageprocessing

data class Line(val from: Point, val to: Point) {
    fun norm() = org.privaza.imageprocessing.norm(from, to)
}
