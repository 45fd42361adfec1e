package org.privaza.imageprocessing

/**
 * Local edge model represented as `row = intercept + slope * column`.
 */
private data class EdgeFit(val slope: Double, val intercept: Double)
