/*
 * Forwards the on/off flag unchanged to ExportViewModel.setWatermarkEnabled as a one-argument
 * function value.
 */
package org.privaza.app

import org.privaza.app.ui.screens.export.ExportViewModel

internal class WatermarkEnabledSetter(private val viewModel: ExportViewModel) : (Boolean) -> Unit {
  override operator fun invoke(enabled: Boolean) {
    viewModel.setWatermarkEnabled(enabled)
  }
}
