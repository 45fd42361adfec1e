package org.privaza.app.ui.screens.export

import java.io.File

import org.privaza.app.domain.CardArrangement
import org.privaza.app.domain.PdfFileMode
import org.privaza.app.domain.PdfLayoutMode
import org.privaza.app.domain.normalizeWatermarkPurpose
import org.privaza.app.ui.screens.settings.ExportFormat

/**
 * What the export screen shows. A new preparation keeps the filename and the PDF and watermark
 * options, sets [format], [isExporting] and [progress] afresh, and starts [result], [error] and
 * [saved] empty. Built only inside the app, since
 * [ExportError] is internal.
 */
@ConsistentCopyVisibility
data class ExportUiState internal constructor(
    val format: ExportFormat = ExportFormat.PDF,
    val filename: String = "",
    val isExporting: Boolean = false,
    val progress: ExportProgress? = null,
    val pdfLayoutMode: PdfLayoutMode = PdfLayoutMode.A4_DOCUMENT,
    val pdfFileMode: PdfFileMode = PdfFileMode.MERGED,
    val cardArrangement: CardArrangement = CardArrangement.VERTICAL,
    val watermarkEnabled: Boolean = false,
    val watermarkPurpose: String = "",
    val result: ExportResult? = null,
    internal val error: ExportError? = null,
    val saved: SavedBundle? = null,
) {
    /** The watermark is asked for but its purpose breaks the rules, so nothing is prepared. */
    val watermarkPurposeInvalid: Boolean
        get() = pdfLayoutMode.isCard && watermarkEnabled &&
            runCatching { watermarkPurpose.normalizeWatermarkPurpose() }.isFailure
}

/** [current] of [total] pages done. */
data class ExportProgress(val current: Int, val total: Int)

/** The prepared files, in order, in the app's cache, with their sizes in bytes. */
data class ExportResult(val files: List<File>, val format: ExportFormat) {
    val sizes: List<Long> = files.map { it.length() }
}
