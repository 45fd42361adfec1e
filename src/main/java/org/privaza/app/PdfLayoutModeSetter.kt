/*
 * Forwards a chosen PdfLayoutMode to ExportViewModel.setPdfLayoutMode, wrapped as a one-argument
 * function value for callers.
 */
package org.privaza.app

import org.privaza.app.domain.PdfLayoutMode
import org.privaza.app.ui.screens.export.ExportViewModel

internal class PdfLayoutModeSetter(private val viewModel: ExportViewModel) : (PdfLayoutMode) -> Unit {
  override operator fun invoke(layoutMode: PdfLayoutMode) {
    viewModel.setPdfLayoutMode(layoutMode)
  }
}
