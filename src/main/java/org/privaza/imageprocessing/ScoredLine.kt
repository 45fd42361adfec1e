/*
 * Pairs a candidate SearchLine with the score it was given.
 */
package org.privaza.imageprocessing

internal data class ScoredLine(val line: SearchLine, val score: Double)
