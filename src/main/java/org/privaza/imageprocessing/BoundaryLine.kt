package org.privaza.imageprocessing

/** Line expressed as `a*x + b*y + c = 0`. */
internal data class BoundaryLine(val a: Double, val b: Double, val c: Double)
