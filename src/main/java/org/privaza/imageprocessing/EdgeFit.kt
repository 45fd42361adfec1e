package org.privaza.imageprocessing

/**
 * Local edge model represented as `row = intercept + slope * column`.
 */
internal data class EdgeFit(val slope: Double, val intercept: Double)
