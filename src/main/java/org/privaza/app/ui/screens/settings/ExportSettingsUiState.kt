/*
 * Immutable export settings state: directory URI and name start null, format defaults to PDF and
 * quality to balanced.
 */
package org.privaza.app.ui.screens.settings

import org.privaza.app.domain.ExportQuality

data class ExportSettingsUiState(
    val dirUri: String? = null,
    val dirName: String? = null,
    val format: ExportFormat = ExportFormat.PDF,
    val quality: ExportQuality = ExportQuality.BALANCED,
)
