/*
 * Adapts ExportViewModel.setCardArrangement into a one-argument function, so callers pass the
 * chosen CardArrangement straight through.
 */
package org.privaza.app

import org.privaza.app.domain.CardArrangement
import org.privaza.app.ui.screens.export.ExportViewModel

internal class CardArrangementSetter(private val viewModel: ExportViewModel) : (CardArrangement) -> Unit {
  override operator fun invoke(arrangement: CardArrangement) {
    viewModel.setCardArrangement(arrangement)
  }
}
