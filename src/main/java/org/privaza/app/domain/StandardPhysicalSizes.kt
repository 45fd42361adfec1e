package org.privaza.app.domain

/**
 * Exact physical sizes for common document formats, in millimeters.
 */
object StandardPhysicalSizes {
    val A4 = PhysicalSizeMm(widthMm = 210.0, heightMm = 297.0)
    val CHINA_RESIDENT_ID = PhysicalSizeMm(widthMm = 85.6, heightMm = 54.0)
    /**
     * Same width as CHINA_RESIDENT_ID; the heights differ only by 0.02 mm.
     */
    val ISO_ID_1 = PhysicalSizeMm(widthMm = 85.6, heightMm = 53.98)
    val CHINA_MARRIAGE_CERTIFICATE = PhysicalSizeMm(widthMm = 128.0, heightMm = 128.0)
}
