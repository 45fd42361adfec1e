/*
 * Export layout modes: a plain A4 page, or card formats with fixed physical sizes and a set of
 * allowed arrangements.
 */
package org.privaza.app.domain

enum class PdfLayoutMode {
    A4_DOCUMENT,
    CHINA_ID_CARD,
    ID1_CARD,
    CHINA_MARRIAGE_CERTIFICATE;

    val isCard: Boolean get() = this != A4_DOCUMENT

    /**
     * Only A4 has a target ratio, height over width, and card modes return null.
     */
    val targetPortraitAspectRatio: Double?
        get() = when (this) {
            A4_DOCUMENT -> StandardPhysicalSizes.A4.height / StandardPhysicalSizes.A4.width
            CHINA_ID_CARD, ID1_CARD, CHINA_MARRIAGE_CERTIFICATE -> null
        }

    /**
     * A4 throws here, so callers must check isCard first.
     */
    fun cardSize(): PhysicalSizeMm = when (this) {
        A4_DOCUMENT -> error("A4 document layout has no card size")
        CHINA_ID_CARD -> StandardPhysicalSizes.CHINA_RESIDENT_ID
        ID1_CARD -> StandardPhysicalSizes.ISO_ID_1
        CHINA_MARRIAGE_CERTIFICATE -> StandardPhysicalSizes.CHINA_MARRIAGE_CERTIFICATE
    }

    fun supportedArrangements(): List<CardArrangement> = when (this) {
        A4_DOCUMENT -> emptyList()
        CHINA_ID_CARD, ID1_CARD -> CardArrangement.entries
        // Marriage certificates exclude HORIZONTAL, and PdfExportOptions never checks A4's empty
        // list.
        CHINA_MARRIAGE_CERTIFICATE -> listOf(
            CardArrangement.SINGLE,
            CardArrangement.VERTICAL
        )
    }
}
