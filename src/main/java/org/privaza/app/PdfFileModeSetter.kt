/*
 * Forwards a chosen PdfFileMode to ExportViewModel.setPdfFileMode, wrapped as a one-argument
 * function value for callers.
 */
package org.privaza.app

import org.privaza.app.domain.PdfFileMode
import org.privaza.app.ui.screens.export.ExportViewModel

internal class PdfFileModeSetter(private val viewModel: ExportViewModel) : (PdfFileMode) -> Unit {
  override operator fun invoke(fileMode: PdfFileMode) {
    viewModel.setPdfFileMode(fileMode)
  }
}
