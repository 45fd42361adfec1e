/*
 * Holds common paper sizes as portrait physical dimensions, width before height, in millimetres.
 */
package org.privaza.imageprocessing

object PaperFormats {
    val A3 = EstimatedDimensions.Physical(297.0, 420.0)
    val A4 = EstimatedDimensions.Physical(210.0, 297.0)
    val A5 = EstimatedDimensions.Physical(148.0, 210.0)
    val Letter = EstimatedDimensions.Physical(215.9, 279.4)
    val Legal = EstimatedDimensions.Physical(215.9, 355.6)
    /**
     * Lists every size once, starting with A4 and ending with A3, so iteration follows this order.
     */
    val all = listOf(A4, Letter, Legal, A5, A3)
}
