package org.privaza.app.domain

/**
 * A rectangle on a PDF page, in points, from the bottom-left corner.
 */
data class PdfRect(val x: Float, val y: Float, val width: Float, val height: Float)
