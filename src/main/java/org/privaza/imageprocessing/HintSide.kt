package org.privaza.imageprocessing

/**
 * One side of a strong prior paper-region hint.
 *
 * [inward] points from the hint side toward the rest of the hint polygon's interior.
 */
internal data class HintSide(val line: PaperLine, val inward: Point)
