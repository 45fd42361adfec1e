package org.privaza.app.domain

import androidx.annotation.StringRes
import org.privaza.app.R

/**
 * [jpegQuality] is the JPEG quality of exported images; [maxPixels] bounds their long side.
 */
enum class ExportQuality(val jpegQuality: Int, val maxPixels: Int, @StringRes val labelResource: Int) {
    LOW(60, 1600, R.string.export_quality_low),
    BALANCED(80, 2500, R.string.export_quality_balanced),
    HIGH(95, 4000, R.string.export_quality_high),
}
