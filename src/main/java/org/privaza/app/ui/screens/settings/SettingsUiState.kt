/*
 * Settings screen state, combining the default color mode (initially AUTO) with the nested export
 * settings.
 */
package org.privaza.app.ui.screens.settings

data class SettingsUiState(
    val defaultColorMode: DefaultColorMode = DefaultColorMode.AUTO,
    val export: ExportSettingsUiState = ExportSettingsUiState(),
)
