/*
 * Renders SettingsScreen bound to a SettingsViewModel, with a document tree launcher standing in
 * for the folder picker. Each choice is checked against the live state and against a freshly built
 * view model. The fresh view model reads back what the first one stored. A second test writes
 * unknown names into the settings preferences and expects defaults.
 */
package org.privaza.app.ui.screens.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.privaza.app.domain.ExportQuality
import org.privaza.app.ui.dummyNavigation
import org.privaza.app.ui.theme.PrivaZaTheme
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = RuntimeEnvironment.getApplication()

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun settingsAreChosenResetAndKeptAfterRestart() {
        val vm = SettingsViewModel(app)
        rule.setContent {
            PrivaZaTheme {
                val state by vm.uiState.collectAsState()
                // Stands in for MainActivity's folder picker, answered below through the activity result.
                val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) {
                    // A null result leaves the export folder unchanged; a chosen tree is stored
                    // with the display name Scans.
                    it?.let { uri -> vm.setExportDir(uri, "Scans") }
                }
                SettingsScreen(state, dummyNavigation(), vm::setDefaultColorMode, { picker.launch(null) },
                    vm::setExportFormat, vm::setExportQuality, vm::resetToDefault)
            }
        }
        click("Grayscale")
        click("JPEG")
        click("High")
        click("Export folder")
        val activity = shadowOf(rule.activity)
        val uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AScans")
        // Answers the OpenDocumentTree launch started by the Export folder click with RESULT_OK
        // and the tree URI, which runs the callback above.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.onNodeWithText("Scans").assertExists()
        val chosen = SettingsUiState(
            DefaultColorMode.GRAYSCALE, ExportSettingsUiState(uri.toString(), "Scans", ExportFormat.JPEG, ExportQuality.HIGH)
        )
        assertEquals(chosen, vm.uiState.value)
        // A new view model over the same app reads the same values, so the choices were persisted
        // and not only held in memory.
        assertEquals(chosen, SettingsViewModel(app).uiState.value)

        click("Reset to default")
        rule.onNodeWithText("Scans").assertDoesNotExist()
        // Reset returns both the live state and the persisted state to the defaults, and the
        // folder name disappears.
        assertEquals(SettingsUiState(), vm.uiState.value)
        assertEquals(SettingsUiState(), SettingsViewModel(app).uiState.value)
    }

    @Test
    fun emptyOrUnknownStoredValuesReadAsDefaults() {
        assertEquals(SettingsUiState(), SettingsViewModel(app).uiState.value)
        // ULTRA and TIFF match no ExportQuality or ExportFormat value, so the view model must fall
        // back to the defaults instead of failing.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("export_quality", "ULTRA").putString("export_format", "TIFF").apply()
        assertEquals(SettingsUiState(), SettingsViewModel(app).uiState.value)
    }
}
