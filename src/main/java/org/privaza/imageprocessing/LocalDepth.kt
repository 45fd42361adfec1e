package org.privaza.imageprocessing

/**
 * Local depth estimate.
 *
 * [depth] is the estimated local depth in pixels.
 */
internal data class LocalDepth(
    val depth: Int,
    val hasBroadBackgroundEvidence: Boolean,
    val hasShallowCornerEvidence: Boolean,
)
