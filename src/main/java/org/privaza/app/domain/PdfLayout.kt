/*
 * Layout arithmetic for PDF export, covering page counts, file splitting, image fitting and card
 * positions on A4, with millimetres converted to PDF points. In card modes the arrangement's
 * itemsPerPage sets how many input pages share a sheet, which both expectedPdfPageCount and
 * pdfFileGroupSizes depend on. cardPlacements returns the card rectangles, and fitInside can
 * centre an image within such a rectangle.
 */
package org.privaza.app.domain

internal const val MILLIMETERS_PER_INCH = 25.4
internal const val POINTS_PER_INCH = 72.0

/**
 * Trims the string, then collapses whitespace runs, so "  a   b " becomes "a b", and the length
 * limit applies to this normalized form.
 */
internal fun String.normalizeWatermarkPurpose(): String {
    val normalized = trim().replace(Regex("\\s+"), " ")
    require(normalized.isNotEmpty()) { "Watermark purpose is required" }
    require(normalized.length <= 30) { "Watermark purpose must not exceed 30 characters" }
    require(normalized.none { it.isISOControl() }) { "Watermark purpose contains control characters" }
    return normalized
}

internal fun String.privacyWatermarkText(): String =
    "仅供${normalizeWatermarkPurpose()}业务办理使用"

/**
 * Non-card layouts map pages one to one, while card layouts round up, e.g. 5 pages at 2 per sheet
 * give (5+1)/2 = 3.
 */
internal fun expectedPdfPageCount(inputPageCount: Int, options: PdfExportOptions): Int {
    require(inputPageCount >= 0) { "Page count must not be negative" }
    if (!options.layoutMode.isCard) return inputPageCount
    val itemsPerPage = options.cardArrangement.itemsPerPage
    return (inputPageCount + itemsPerPage - 1) / itemsPerPage
}

internal fun pdfFileGroupSizes(
    inputPageCount: Int,
    options: PdfExportOptions,
    fileMode: PdfFileMode
): List<Int> {
    require(inputPageCount >= 0) { "Page count must not be negative" }
    if (inputPageCount == 0) return emptyList()
    if (fileMode == PdfFileMode.MERGED) return listOf(inputPageCount)

    // Separate mode gives one page per file for A4 and one sheet's worth for cards, e.g. 5 pages
    // in groups of 2 give offsets 0, 2, 4 and sizes [2, 2, 1].
    val groupSize = if (options.layoutMode.isCard) options.cardArrangement.itemsPerPage else 1
    return (0 until inputPageCount step groupSize).map { offset ->
        minOf(groupSize, inputPageCount - offset)
    }
}

internal fun fitInside(
    sourceWidth: Int,
    sourceHeight: Int,
    destination: PdfRect,
): PdfRect {
    require(sourceWidth > 0 && sourceHeight > 0) { "Image dimensions must be positive" }
    // Scaling by the tighter axis keeps the aspect ratio, e.g. 100x200 into a 50x50 box scales by
    // 0.25 to 25x50 with an x offset of 12.5.
    val scale = minOf(
        destination.width / sourceWidth.toFloat(),
        destination.height / sourceHeight.toFloat(),
    )
    val width = sourceWidth * scale
    val height = sourceHeight * scale
    return PdfRect(
        x = destination.x + (destination.width - width) / 2f,
        y = destination.y + (destination.height - height) / 2f,
        width = width,
        height = height,
    )
}

internal fun cardPlacements(
    cardSize: PhysicalSizeMm,
    arrangement: CardArrangement,
): List<PdfRect> {
    val pageWidth = StandardPhysicalSizes.A4.width.millimetersToPoints()
    val pageHeight = StandardPhysicalSizes.A4.height.millimetersToPoints()
    val cardWidth = cardSize.width.millimetersToPoints()
    val cardHeight = cardSize.height.millimetersToPoints()
    return when (arrangement) {
        CardArrangement.SINGLE -> listOf(
            PdfRect(
                x = (pageWidth - cardWidth) / 2f,
                y = (pageHeight - cardHeight) / 2f,
                width = cardWidth,
                height = cardHeight,
            )
        )
        CardArrangement.VERTICAL -> {
            // This is the A4 height left after two cards; the gap between the cards is half of it,
            // capped at 20 mm, and the pair is centred vertically.
            val gapMm = StandardPhysicalSizes.A4.height - cardSize.height * 2.0
            require(gapMm >= 0.0) { "Cards do not fit vertically on A4" }
            val gap = minOf(20.0, gapMm / 2.0).millimetersToPoints()
            val contentHeight = cardHeight * 2f + gap
            val bottom = (pageHeight - contentHeight) / 2f
            val x = (pageWidth - cardWidth) / 2f
            // The first card has the larger y, so the second sits at bottom.
            listOf(
                PdfRect(x, bottom + cardHeight + gap, cardWidth, cardHeight),
                PdfRect(x, bottom, cardWidth, cardHeight),
            )
        }
        CardArrangement.HORIZONTAL -> {
            // The gap is a fixed 15 mm, and the pair is rejected when its total width exceeds A4.
            val gap = 15.0.millimetersToPoints()
            val contentWidth = cardWidth * 2f + gap
            require(contentWidth <= pageWidth) { "Cards do not fit horizontally on A4" }
            val left = (pageWidth - contentWidth) / 2f
            val y = (pageHeight - cardHeight) / 2f
            listOf(
                PdfRect(left, y, cardWidth, cardHeight),
                PdfRect(left + cardWidth + gap, y, cardWidth, cardHeight),
            )
        }
    }
}

/**
 * 25.4 mm is one inch, so it maps to 72 points.
 */
internal fun Double.millimetersToPoints(): Float =
    (this / MILLIMETERS_PER_INCH * POINTS_PER_INCH).toFloat()
