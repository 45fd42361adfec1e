/*
 * Saves an exported bundle by passing its arguments unchanged to the view model's save.
 */
package org.privaza.app.ui.screens.export

import android.content.Context

import org.privaza.app.ui.screens.settings.ExportFormat

internal suspend fun ExportViewModel.saveBundle(
    context: Context,
    dir: SaveDir,
    format: ExportFormat
): SavedBundle = save(context, dir, format)
