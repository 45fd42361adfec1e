/*
 * Forwards the purpose string as given to ExportViewModel.setWatermarkPurpose, with no trimming or
 * validation here.
 */
package org.privaza.app

import org.privaza.app.ui.screens.export.ExportViewModel

internal class WatermarkPurposeSetter(private val viewModel: ExportViewModel) : (String) -> Unit {
  override operator fun invoke(purpose: String) {
    viewModel.setWatermarkPurpose(purpose)
  }
}
