/*
 * Calls MainViewModel.startRetakeCurrentPage on every invoke, as a no-argument function value.
 */
package org.privaza.app

internal class RetakeCurrentPageAction(private val viewModel: MainViewModel) : () -> Unit {
  override operator fun invoke() {
    viewModel.startRetakeCurrentPage()
  }
}
