package org.privaza.app

import kotlin.Lazy

import org.privaza.app.ui.screens.export.ExportViewModel

/**
 * Reading value creates the view model if needed; 60*60*1000 = 3,600,000 ms.
 */
fun cleanUpOldExportFiles(exportViewModel: Lazy<ExportViewModel>) {
    // Prepared files older than one hour are removed
    exportViewModel.value.cleanUpOldPreparedFiles(60 * 60 * 1000)
}
