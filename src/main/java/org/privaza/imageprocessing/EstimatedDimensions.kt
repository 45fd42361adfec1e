package org.privaza.imageprocessing

import kotlin.math.abs

/**
 * Estimated paper dimensions.
 *
 * Two cases:
 * - [Physical] — real-world dimensions in mm.
 * - [Ratio]    — aspect ratio only.
 */
sealed class EstimatedDimensions {

    data class Physical(val widthMm: Double, val heightMm: Double) : EstimatedDimensions()

    data class Ratio(val width: Double, val height: Double) : EstimatedDimensions()

    /**
     * Height over width, so portrait shapes give values above 1. A zero width yields infinity or
     * NaN rather than an error.
     */
    val aspectRatio: Double
        get() = when (this) {
            is Physical -> heightMm / widthMm
            is Ratio -> height / width
        }

    /**
     * Snaps this estimate to a known paper format if the aspect ratio and dimensions
     * are consistent with it, and returns that format in this estimate's orientation.
     * Returns `this` unchanged if no format matches within the given tolerances.
     *
     * [ratioTolerance] — relative deviation allowed on the aspect ratio (0.04 = 4%).
     * [dimensionTolerance] — relative deviation allowed on each dimension (0.20 = 20%).
     */
    fun snapToStandardFormat(
        ratioTolerance: Double = 0.04,
        dimensionTolerance: Double = 0.20,
    ): EstimatedDimensions {
        // A Ratio has no absolute size to compare against format dimensions, so it is never
        // snapped.
        if (this !is Physical) return this
        val isPortrait = widthMm <= heightMm
        // Comparing short side to short side and long to long lets a landscape estimate match a
        // format.
        val (shortMm, longMm) = if (widthMm <= heightMm) widthMm to heightMm else heightMm to widthMm
        return PaperFormats.all.firstNotNullOfOrNull { format ->
            val refShort = format.widthMm
            val refLong = format.heightMm
            val refRatio = refLong / refShort
            // For example, 200x300 against 210x297 gives |1.5 - 1.414| / 1.414 ≈ 6%, which fails
            // the default 4%.
            val ratioError = abs(longMm / shortMm - refRatio) / refRatio
            val dimError = maxOf(
                abs(shortMm - refShort) / refShort,
                abs(longMm - refLong) / refLong,
            )
            // Both errors must be strictly below their tolerances. The first matching format in
            // list order wins.
            if (!(ratioError < ratioTolerance && dimError < dimensionTolerance)) return@firstNotNullOfOrNull null
            // A landscape estimate gets the format with its sides swapped.
            if (isPortrait) format
            else Physical(widthMm = format.heightMm, heightMm = format.widthMm)
        } ?: this
    }
}
