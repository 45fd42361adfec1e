/*
 * Forwards a chosen ColorMode to MainViewModel.setCurrentPageColorMode, packaged as a one-argument
 * function value.
 */
package org.privaza.app

import org.privaza.imageprocessing.ColorMode

internal class PageColorModeSetter(private val viewModel: MainViewModel) : (ColorMode) -> Unit {
  override operator fun invoke(colorMode: ColorMode) {
    viewModel.setCurrentPageColorMode(colorMode)
  }
}
