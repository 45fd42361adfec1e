/*
 * Forwards each filename string unchanged to ExportViewModel.setFilename as a one-argument
 * function value.
 */
package org.privaza.app

import org.privaza.app.ui.screens.export.ExportViewModel

internal class FilenameSetter(private val viewModel: ExportViewModel) : (String) -> Unit {
  override operator fun invoke(filename: String) {
    viewModel.setFilename(filename)
  }
}
