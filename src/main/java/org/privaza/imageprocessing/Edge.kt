/*
 * Names the four sides of a page, clockwise from the top.
 */
package org.privaza.imageprocessing

internal enum class Edge {
    TOP,
    RIGHT,
    BOTTOM,
    LEFT,
}
