/*
 * Lays out the start screen from the values passed in and reports every user choice through
 * callbacks, holding no scan or document data itself. Its only local state is the two dialog
 * flags, kept with rememberSaveable so an open dialog survives rotation and process recreation. A
 * tap on the scan card starts a scan at once when there are no pages, and otherwise raises a
 * confirmation first. The current-scan card, with its resume and discard buttons, appears only
 * while pageCount is above zero.
 */
package org.privaza.app.ui.screens.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.privaza.app.R
import org.privaza.app.data.RecentDocument
import org.privaza.app.domain.ExportQuality
import org.privaza.app.ui.Navigation
import org.privaza.app.ui.components.ConfirmationDialog
import java.text.DateFormat
import java.util.Date

/**
 * The start screen: starts or resumes a scan, picks the export quality and opens recent
 * documents. Starting over or discarding a scan in progress asks for confirmation first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    pageCount: Int,
    recentDocuments: List<RecentDocument>,
    navigation: Navigation,
    onNewScan: () -> Unit,
    onResumeScan: () -> Unit,
    exportQuality: ExportQuality,
    onExportQualityChange: (ExportQuality) -> Unit,
    onDiscardScan: () -> Unit,
    onOpenDocument: (RecentDocument) -> Unit,
) {
    // These are MutableState objects rather than delegated vars, because ConfirmationDialog takes
    // the state object itself.
    val showNewScanDialog = rememberSaveable { mutableStateOf(false) }
    val showDiscardDialog = rememberSaveable { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AppTitleRow() },
                actions = {
                    IconButton(onClick = navigation.toSettingsScreen) {
                        Icon(Icons.Default.Settings, stringResource(R.string.settings))
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // With pages in progress, the tap only opens the confirmation. Example: with pageCount
            // 3 the dialog shows, and with pageCount 0 onNewScan runs directly.
            Card(
                onClick = { if (pageCount > 0) showNewScanDialog.value = true else onNewScan() },
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.home_document_scan), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.home_document_scan_subtitle))
                }
            }

            if (pageCount > 0) {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        // pageCount is passed twice: once to pick the plural form, and once as the
                        // format argument. With 1, the singular text is shown with 1 filled in.
                        Text(pluralStringResource(R.plurals.home_current_scan, pageCount, pageCount))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = onResumeScan) { ScanResumeLabel() }
                            OutlinedButton(onClick = { showDiscardDialog.value = true }) {
                                Text(stringResource(R.string.scan_discard_current))
                            }
                        }
                    }
                }
            }

            Text(stringResource(R.string.home_export_quality), style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip is shown per ExportQuality entry, in declaration order, and exactly the
                // chip equal to exportQuality is selected.
                ExportQuality.entries.forEach { quality ->
                    FilterChip(
                        selected = quality == exportQuality,
                        onClick = { onExportQualityChange(quality) },
                        label = { Text(stringResource(quality.labelResource)) }
                    )
                }
            }

            if (recentDocuments.isNotEmpty()) {
                Text(stringResource(R.string.home_recent_documents), style = MaterialTheme.typography.titleSmall)
                // A medium date with a short time in the device's default locale, created again
                // whenever this block recomposes.
                val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                // Each row shows the document's saved time, and a tap hands the whole
                // RecentDocument back to the caller.
                recentDocuments.forEach { document ->
                    ListItem(
                        headlineContent = { Text(document.displayName) },
                        supportingContent = { Text(dateFormat.format(Date(document.savedAtEpochMillis))) },
                        modifier = Modifier.clickable { onOpenDocument(document) }
                    )
                }
            }
        }

        // A new scan replaces the one in progress, so it is discarded before the camera opens.
        if (showNewScanDialog.value) {
            ConfirmationDialog(
                stringResource(R.string.scan_new),
                stringResource(R.string.new_document_warning),
                showNewScanDialog,
                {
                    // These run in this order, so the old pages are discarded before onNewScan is
                    // called.
                    onDiscardScan()
                    onNewScan()
                })
        }
        // Uses the same warning text as a new scan, but only discards the scan and starts nothing.
        if (showDiscardDialog.value) {
            ConfirmationDialog(
                stringResource(R.string.scan_discard_current),
                stringResource(R.string.new_document_warning),
                showDiscardDialog,
                { onDiscardScan() })
        }
    }
}
