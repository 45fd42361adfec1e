package org.privaza.app.domain

/**
 * Exact physical sizes for common document formats, in millimeters.
 */
object StandardPhysicalSizes {
    val A4 = PhysicalSizeMm(width = 210.0, height = 297.0)
    val CHINA_RESIDENT_ID = PhysicalSizeMm(width = 85.6, height = 54.0)
    /**
     * Same width as CHINA_RESIDENT_ID; the heights differ only by 0.02 mm.
     */
    val ISO_ID_1 = PhysicalSizeMm(width = 85.6, height = 53.98)
    val CHINA_MARRIAGE_CERTIFICATE = PhysicalSizeMm(width = 128.0, height = 128.0)
}
