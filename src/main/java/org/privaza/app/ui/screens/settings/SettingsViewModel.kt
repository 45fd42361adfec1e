/*
 * Holds the app's settings as a StateFlow backed by a private SharedPreferences file. The state is
 * read once, by load, when the view model is built. Each setter hands update a function that
 * copies the current state, and update publishes the result and then writes all five keys back, so
 * the file mirrors the whole state and not only the changed field. setExportDir first asks the
 * content resolver to keep the folder grant and stores the folder even if that request is refused.
 */
package org.privaza.app.ui.screens.settings

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.privaza.app.data.Logger
import org.privaza.app.domain.ExportQuality

/**
 * The user's settings, kept in SharedPreferences so they survive restarts; every change is
 * written at once. A missing or unknown stored value reads back as the default.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The file name and the key strings below are the stored format; renaming any of them makes
     * existing values read back as defaults.
     */
    private val prefs = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * load runs during construction, so prefs must be initialized on the line above; Kotlin runs
     * property initializers in declaration order.
     */
    private val _uiState = MutableStateFlow(load())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    fun setDefaultColorMode(mode: DefaultColorMode) = update { it.copy(defaultColorMode = mode) }

    /** Keeps read/write access to the chosen folder across restarts, then stores it. */
    fun setExportDir(uri: Uri, name: String?) {
        try {
            // A refused grant only logs the SecurityException; the folder is still stored by the
            // update below.
            getApplication<Application>().contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: SecurityException) {
            Logger().e("SettingsViewModel", "Cannot keep access to $uri", e)
        }
        update { it.copy(export = it.export.copy(dirUri = uri.toString(), dirName = name)) }
    }

    fun setExportFormat(format: ExportFormat) = update { it.copy(export = it.export.copy(format = format)) }

    fun setExportQuality(quality: ExportQuality) = update { it.copy(export = it.export.copy(quality = quality)) }

    fun resetToDefault() = update { SettingsUiState() }

    private fun update(change: (SettingsUiState) -> SettingsUiState) {
        val state = change(_uiState.value)
        _uiState.value = state
        // A null dirUri or dirName is passed as null, which SharedPreferences treats as removing
        // the key, so load reads it back as null. apply writes in the background, after the
        // StateFlow already holds the new state.
        prefs.edit()
            .putString(COLOR_MODE, state.defaultColorMode.name)
            .putString(DIR_URI, state.export.dirUri)
            .putString(DIR_NAME, state.export.dirName)
            .putString(FORMAT, state.export.format.name)
            .putString(QUALITY, state.export.quality.name)
            .apply()
    }

    /**
     * Each enum is matched by its stored name, and a missing or unknown name falls back to the
     * default; for example, a stored format of "XYZ" yields defaults.export.format.
     */
    private fun load(): SettingsUiState {
        val defaults = SettingsUiState()
        return SettingsUiState(
            DefaultColorMode.entries.find { it.name == prefs.getString(COLOR_MODE, null) }
                ?: defaults.defaultColorMode,
            ExportSettingsUiState(
                prefs.getString(DIR_URI, null),
                prefs.getString(DIR_NAME, null),
                ExportFormat.entries.find { it.name == prefs.getString(FORMAT, null) } ?: defaults.export.format,
                ExportQuality.entries.find { it.name == prefs.getString(QUALITY, null) } ?: defaults.export.quality,
            )
        )
    }

    private companion object {
        const val COLOR_MODE = "default_color_mode"
        const val DIR_URI = "export_dir_uri"
        const val DIR_NAME = "export_dir_name"
        const val FORMAT = "export_format"
        const val QUALITY = "export_quality"
    }
}
