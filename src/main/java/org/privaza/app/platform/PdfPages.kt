/*
 * Helpers for the PDF writer: a factory for empty A4 pages, a repeated diagonal text watermark
 * painted onto a mutable bitmap, and a size clamp for millimetre dimensions.
 */
package org.privaza.app.platform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import kotlin.math.max
import org.privaza.app.domain.StandardPhysicalSizes
import org.privaza.app.domain.millimetersToPoints

internal fun createA4Page(): PDPage =
    PDPage(
        PDRectangle(
            StandardPhysicalSizes.A4.width.millimetersToPoints(),
            StandardPhysicalSizes.A4.height.millimetersToPoints()
        )
    )

internal fun drawPrivacyWatermark(bitmap: Bitmap, text: String) {
    require(text.isNotBlank()) { "Watermark text must not be blank" }
    val canvas = Canvas(bitmap)
    val watermarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(92, 8, 82, 170)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        // Text size scales with bitmap width, with 20 px as the minimum. A 1500 px wide image gets
        // 100 px text and 280 px line spacing.
        textSize = max(20f, bitmap.width / 15f)
    }
    val centerX = bitmap.width / 2f
    val centerY = bitmap.height / 2f
    val longestEdge = max(bitmap.width, bitmap.height).toFloat()
    val lineSpacing = watermarkPaint.textSize * 2.8f

    canvas.save()
    // The canvas rotates around the center, and rows run from one longest edge above the center to
    // one below it, so the tilted rows still cover the corners.
    canvas.rotate(-24f, centerX, centerY)
    var y = centerY - longestEdge
    while (y <= centerY + longestEdge) {
        canvas.drawText(text, centerX, y, watermarkPaint)
        y += lineSpacing
    }
    canvas.restore()
}

/**
 * Scales the given size down, never up, so that its long edge fits within 297 mm
 * and its short edge within 215.9 mm, keeping the aspect ratio.
 */
internal fun constrainToMaxFormat(widthMm: Double, heightMm: Double): Pair<Double, Double> {
    val logicalLongEdge = maxOf(widthMm, heightMm)
    val logicalShortEdge = minOf(widthMm, heightMm)
    // For example, 300 × 200 mm gives min(0.99, 1.0795, 1.0) = 0.99, which yields 297 × 198 mm.
    // The 1.0 cap stops smaller sizes from being enlarged.
    val scale = minOf(
        297.0 / logicalLongEdge,
        215.9 / logicalShortEdge,
        1.0
    )
    return (widthMm * scale) to (heightMm * scale)
}
