/*
 * Renders the settings from SettingsUiState and passes every change out through a callback,
 * keeping no state of its own. The three radio groups, for default colour mode, export format and
 * export quality, all come from the generic Choices helper, which checks whichever option equals
 * the current value. The folder row shows the chosen folder's name, or slot content that draws
 * nothing when no folder is chosen. The fixed lambdas come from SettingsScreenSlots, so the same
 * instances are passed on each recomposition.
 */
package org.privaza.app.ui.screens.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.privaza.app.R
import org.privaza.app.domain.ExportQuality
import org.privaza.app.ui.Navigation

/**
 * The settings: default colour mode, export folder, format and quality, and a reset. Choosing the
 * folder is left to [onChooseExportDir] (the system's folder picker); system back leaves through
 * navigation.back().
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    uiState: SettingsUiState,
    navigation: Navigation,
    onDefaultColorModeChange: (DefaultColorMode) -> Unit,
    onChooseExportDir: () -> Unit,
    onExportFormatChange: (ExportFormat) -> Unit,
    onExportQualityChange: (ExportQuality) -> Unit,
    onResetToDefault: () -> Unit,
) {
    // Handles system back while this screen is composed and routes it to navigation.back() instead
    // of the default back handling.
    BackHandler {
        navigation.back()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = SettingsScreenSlots.getSettingsTitle(),
                navigationIcon = SettingsScreenSlots.getNoNavigationIcon()
            )
        }
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            Choices(
                stringResource(R.string.color_mode_default), DefaultColorMode.entries,
                uiState.defaultColorMode, { stringResource(it.labelResource) }, onDefaultColorModeChange
            )
            // Read into a local so the null check below smart-casts it for the Text.
            val dirName = uiState.export.dirName
            ListItem(
                headlineContent = { Text(stringResource(R.string.export_directory)) },
                supportingContent = if (dirName != null) {
                    { Text(dirName) }
                } else {
                    // With no folder chosen, the supporting slot is still filled, but with content
                    // that draws nothing.
                    SettingsScreenSlots.getNoDirectoryContent()
                },
                trailingContent = SettingsScreenSlots.getArrowRightIcon(),
                modifier = Modifier.clickable(onClick = onChooseExportDir)
            )
            // Formats are labelled by their enum names rather than string resources, so their
            // labels are not translated.
            Choices(
                stringResource(R.string.export_format), ExportFormat.entries,
                uiState.export.format, { it.name }, onExportFormatChange
            )
            Choices(
                stringResource(R.string.export_quality), ExportQuality.entries,
                uiState.export.quality, { stringResource(it.labelResource) }, onExportQualityChange
            )
            // Reset only calls onResetToDefault. The new values reach this screen through uiState.
            OutlinedButton(
                onClick = onResetToDefault,
                modifier = Modifier.padding(16.dp),
                content = SettingsScreenSlots.getResetToDefaultLabel()
            )
        }
    }
}

/**
 * A titled group of radio rows, one per option, with [selected] checked.
 */
@Composable
private fun <T> Choices(
    title: String,
    options: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
) {
    // The title has no bottom padding, so the first option row sits directly beneath it.
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp)
    )
    // Each option is compared with selected using ==. Only equal options are checked, so if none
    // is equal, none is checked.
    options.forEach { option ->
        Row(
            Modifier
                .fillMaxWidth()
                .selectable(option == selected, role = Role.RadioButton) { onSelect(option) }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onClick is null, so the button takes no clicks of its own and the row handles the
            // tap.
            RadioButton(selected = option == selected, onClick = null)
            Text(label(option))
        }
    }
}
