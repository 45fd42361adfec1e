package org.privaza.imageprocessing

/**
 * Pixels to remove from the inside of each paper edge.
 */
data class PaperEdgeTrim(val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0) {
    /**
     * True only when all four trims are exactly zero.
     */
    val isEmpty get() = left == 0 && top == 0 && right == 0 && bottom == 0
}
