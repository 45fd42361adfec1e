/*
 * Swaps width and height for R90 and R270 and returns the same value for R0 and R180, for both
 * physical and ratio estimates. For example, 210 by 297 mm turned to R90 becomes 297 by 210.
 */
package org.privaza.app.domain

import org.privaza.imageprocessing.EstimatedDimensions

/**
 * A quarter or three-quarter turn swaps width and height.
 */
fun EstimatedDimensions.applyRotation(rotation: Rotation): EstimatedDimensions {
    if (rotation == Rotation.R0 || rotation == Rotation.R180) return this
    return when (this) {
        is EstimatedDimensions.Physical -> EstimatedDimensions.Physical(widthMm = heightMm, heightMm = widthMm)
        is EstimatedDimensions.Ratio -> EstimatedDimensions.Ratio(width = height, height = width)
    }
}
