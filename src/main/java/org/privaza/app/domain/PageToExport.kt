/*
 * Estimates a scanned page's physical size for export: the normalized quad is scaled to the source
 * size, measured with the optical metadata, snapped to a standard format, then turned by the
 * page's total rotation.
 */
package org.privaza.app.domain

import org.privaza.imageprocessing.EstimatedDimensions
import org.privaza.imageprocessing.estimateRealDimensions
import org.privaza.imageprocessing.scaledTo

data class PageToExport(val page: ScanPage, val jpeg: JpegProvider) {
    fun estimatedDimensions(): EstimatedDimensions? {
        // Missing metadata or a missing source size yields null, so no estimate is made.
        val metadata = page.metadata ?: return null
        val sourceSize = metadata.sourceSize ?: return null
        val sourceQuad = scaledTo(
            metadata.normalizedQuad,
            xFactor = 1.0,
            yFactor = 1.0,
            width = sourceSize.width,
            height = sourceSize.height
        )
        return estimateRealDimensions(
            sourceQuad,
            sourceSize.width.toInt(),
            sourceSize.height.toInt(),
            metadata.opticalMeasures
        )
            .snapToStandardFormat()
            .applyRotation(page.totalRotation())
    }
}
