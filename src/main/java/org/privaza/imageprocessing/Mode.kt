/*
 * Enumerates three modes: CAPTURE, IMPORT and LIVE_ANALYSIS.
 */
package org.privaza.imageprocessing

enum class Mode {
    CAPTURE,
    IMPORT,
    LIVE_ANALYSIS,
}
