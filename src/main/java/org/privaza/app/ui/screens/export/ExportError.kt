/*
 * Separates prepare-or-share failures, which carry text, from save failures, which carry a string
 * resource, an optional folder and an optional cause.
 */
package org.privaza.app.ui.screens.export

import androidx.annotation.StringRes

internal sealed class ExportError {
    data class OnPrepareOrShare(val message: String, val throwable: Throwable) : ExportError()
    data class OnSave(@StringRes val messageRes: Int, val saveDir: SaveDir?, val throwable: Throwable? = null) : ExportError()
}
