package org.privaza.app.ui.screens.export

import android.net.Uri

import org.privaza.app.ui.screens.settings.ExportFormat

/** Represente un document sauvegardé. */
data class SavedItem(
    val uri: Uri,
    val fileName: String,
    val format: ExportFormat
)
