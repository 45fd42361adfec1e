/*
 * Bundles the export screen's callbacks into one value, so UI code can trigger preparation, option
 * changes, sharing, saving, opening and cancelling without holding the object that implements
 * them.
 */
package org.privaza.app.ui.screens.export

import org.privaza.app.domain.CardArrangement
import org.privaza.app.domain.PdfFileMode
import org.privaza.app.domain.PdfLayoutMode

data class ExportActions(
    val prepareExportIfNeeded: () -> Unit,
    val setFilename: (String) -> Unit,
    val setPdfLayoutMode: (PdfLayoutMode) -> Unit,
    val setPdfFileMode: (PdfFileMode) -> Unit,
    val setCardArrangement: (CardArrangement) -> Unit,

    val setWatermarkEnabled: (Boolean) -> Unit,
    val setWatermarkPurpose: (String) -> Unit,

    val share: () -> Unit,
    val save: () -> Unit,
    val open: (SavedItem) -> Unit,
    val cancelPreparationJob: () -> Unit
)
