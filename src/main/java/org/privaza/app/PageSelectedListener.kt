/*
 * Passes each page index, unchecked, to MainViewModel.onPageSelected.
 */
package org.privaza.app

internal class PageSelectedListener(private val viewModel: MainViewModel) : (Int) -> Unit {
  override operator fun invoke(index: Int) {
    viewModel.onPageSelected(index)
  }
}
