/*
 * Passes each chosen ExportQuality on to SettingsViewModel.setExportQuality, packaged as a
 * one-argument function value.
 */
package org.privaza.app

import org.privaza.app.domain.ExportQuality
import org.privaza.app.ui.screens.settings.SettingsViewModel

internal class ExportQualitySetter(private val viewModel: SettingsViewModel) : (ExportQuality) -> Unit {
  override operator fun invoke(quality: ExportQuality) {
    viewModel.setExportQuality(quality)
  }
}
