/*
 * Turns a call to ExportViewModel.cancelPreparationJob into a no-argument function value, run on
 * each invoke.
 */
package org.privaza.app

import org.privaza.app.ui.screens.export.ExportViewModel

internal class CancelPreparationAction(private val viewModel: ExportViewModel) : () -> Unit {
  override operator fun invoke() {
    viewModel.cancelPreparationJob()
  }
}
