/*
 * Holds the PDF layout choices and checks them in init, so constructing or copying with an invalid
 * combination throws.
 */
package org.privaza.app.domain

data class PdfExportOptions(
    val layoutMode: PdfLayoutMode = PdfLayoutMode.A4_DOCUMENT,
    val cardArrangement: CardArrangement = CardArrangement.VERTICAL,
    val watermarkPurpose: String? = null
) {
    init {
        // A watermark needs a card layout, so any other mode must leave the purpose null.
        require(layoutMode.isCard || watermarkPurpose == null) {
            "Watermark is only available for card layouts"
        }
        // The result is discarded because the call runs only for its require checks, rejecting
        // blank, over-30-character or control-character purposes.
        watermarkPurpose?.normalizeWatermarkPurpose()
        require(
            !layoutMode.isCard ||
                layoutMode.supportedArrangements().contains(cardArrangement)
        ) { "Arrangement does not fit the selected credential size" }
    }

    val watermarkText: String?
        get() = watermarkPurpose?.privacyWatermarkText()
}
