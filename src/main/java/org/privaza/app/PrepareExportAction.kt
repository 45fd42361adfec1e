/*
 * Calls ExportViewModel.prepareExportIfNeeded on every invoke, with no checks of its own first.
 */
package org.privaza.app

import org.privaza.app.ui.screens.export.ExportViewModel

internal class PrepareExportAction(private val viewModel: ExportViewModel) : () -> Unit {
  override operator fun invoke() {
    viewModel.prepareExportIfNeeded()
  }
}
