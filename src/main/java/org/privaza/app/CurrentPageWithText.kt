package org.privaza.app

import org.privaza.app.domain.ScanPage

/**
 * Pairs the page at [index], or null when the index is out of range, with [text].
 */
internal fun MainViewModel.currentPageWithText(
    index: Int,
    pages: List<ScanPage>,
    text: String?,
): Pair<ScanPage?, String?> {
    // getOrNull gives null for a negative or too-large index instead of throwing.
    return pages.getOrNull(index) to text
}
