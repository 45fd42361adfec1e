/*
 * Pairs a PaperLine with a numeric score; both values are immutable.
 */
package org.privaza.imageprocessing

internal data class SideEvidence(val line: PaperLine, val score: Double)
