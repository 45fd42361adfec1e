/*
 * Groups an export's pages, format, quality and PDF settings into one value; data-class equality
 * compares all five fields, so two keys match only when every input is equal.
 */
package org.privaza.app.ui.screens.export

import kotlinx.collections.immutable.ImmutableList
import org.privaza.app.domain.ExportQuality
import org.privaza.app.domain.PageViewKey
import org.privaza.app.domain.PdfExportOptions
import org.privaza.app.domain.PdfFileMode
import org.privaza.app.ui.screens.settings.ExportFormat

internal data class ExportPreparationKey(
    val pages: ImmutableList<PageViewKey>,
    val format: ExportFormat,
    val quality: ExportQuality,
    val pdfOptions: PdfExportOptions,
    val pdfFileMode: PdfFileMode
)
