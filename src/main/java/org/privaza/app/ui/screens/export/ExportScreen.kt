/*
 * Export screen that draws ExportUiState and reports changes through ExportActions: a filename
 * field, the chosen format, PDF options when the format is PDF, and a status section. A
 * LaunchedEffect keyed on the output options waits, then asks for a preparation. Share and save
 * only act once a result exists and no export is running. PdfOptions shows the card arrangement
 * and the watermark controls only for card layouts.
 */
package org.privaza.app.ui.screens.export

import android.text.format.Formatter

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

import org.privaza.app.R
import org.privaza.app.domain.PdfFileMode
import org.privaza.app.domain.PdfLayoutMode
import org.privaza.app.ui.Navigation
import org.privaza.app.ui.components.MainActionButton
import org.privaza.app.ui.components.MyScaffold
import org.privaza.app.ui.screens.settings.ExportFormat

/**
 * The export options, the preparation's progress and sizes, share and save, and the saved files.
 * Every change of option asks for a preparation again; leaving the screen cancels a running one.
 */
@Composable
fun ExportScreen(uiState: ExportUiState, actions: ExportActions, navigation: Navigation) {
    // A new value of any key cancels the waiting effect and starts a fresh one, so several changes
    // within 300 ms lead to a single call; the filename is not a key, so editing it asks for no
    // preparation.
    LaunchedEffect(
        uiState.pdfLayoutMode, uiState.pdfFileMode, uiState.cardArrangement,
        uiState.watermarkEnabled, uiState.watermarkPurpose
    ) {
        // Lets typing in the purpose settle before preparing.
        delay(300)
        actions.prepareExportIfNeeded()
    }
    // Keyed on Unit, so onDispose runs once, when the screen leaves composition, and not on each
    // option change.
    DisposableEffect(Unit) { onDispose { actions.cancelPreparationJob() } }
    BackHandler { navigation.back() }
    // Ready means a prepared result exists and no export is in progress.
    val ready = uiState.result != null && !uiState.isExporting
    MyScaffold(
        navigation,
        null,
        bottomBar = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // The buttons always look enabled; a tap while not ready does nothing.
                MainActionButton({ if (ready) actions.share() }, stringResource(R.string.share), Icons.Filled.Share)
                MainActionButton({ if (ready) actions.save() }, stringResource(R.string.save), Icons.Filled.Save)
            }
        }
    ) { modifier ->
        Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            // The field shows only what uiState.filename holds, so setFilename must write the new
            // text back for typing to appear.
            OutlinedTextField(
                uiState.filename,
                actions.setFilename,
                Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.filename)) },
                singleLine = true
            )
            // The format is shown by its enum name, not by a translated label.
            Text(stringResource(R.string.export_as) + ": " + uiState.format.name)
            // The PDF options appear only for the PDF format.
            if (uiState.format == ExportFormat.PDF) PdfOptions(uiState, actions)
            ExportStatus(uiState, actions)
        }
    }
}

@Composable
private fun PdfOptions(uiState: ExportUiState, actions: ExportActions) {
    val layout = uiState.pdfLayoutMode
    Heading(R.string.pdf_layout)
    // Every layout mode is always listed; picking one goes through setPdfLayoutMode and so starts
    // a new preparation.
    PdfLayoutMode.entries.forEach {
        Choice(stringResource(it.labelResource()), it == layout) { actions.setPdfLayoutMode(it) }
    }
    // Card layouts add a choice of arrangement.
    if (layout.isCard) {
        Heading(R.string.card_arrangement)
        // Only the arrangements the current layout supports are offered.
        layout.supportedArrangements().forEach {
            Choice(stringResource(it.labelResource), it == uiState.cardArrangement) { actions.setCardArrangement(it) }
        }
        Text(stringResource(R.string.print_actual_size_note), style = MaterialTheme.typography.bodySmall)
    }
    Heading(R.string.pdf_file_mode)
    // Merged and separate are the only two file modes offered, each shown as a radio row.
    Choice(stringResource(R.string.pdf_file_mode_merged), uiState.pdfFileMode == PdfFileMode.MERGED) {
        actions.setPdfFileMode(PdfFileMode.MERGED)
    }
    Choice(stringResource(R.string.pdf_file_mode_separate), uiState.pdfFileMode == PdfFileMode.SEPARATE) {
        actions.setPdfFileMode(PdfFileMode.SEPARATE)
    }
    // The watermark switch is offered for card layouts only.
    if (layout.isCard) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.privacy_watermark), Modifier.weight(1f))
            Switch(uiState.watermarkEnabled, actions.setWatermarkEnabled)
        }
        // The purpose field appears only while the watermark is on.
        if (uiState.watermarkEnabled) {
            // Whether the purpose counts as invalid comes from uiState.watermarkPurposeInvalid;
            // nothing here checks the text.
            OutlinedTextField(
                uiState.watermarkPurpose,
                actions.setWatermarkPurpose,
                Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.privacy_watermark_purpose)) },
                placeholder = { Text(stringResource(R.string.privacy_watermark_hint)) },
                isError = uiState.watermarkPurposeInvalid,
                supportingText = if (uiState.watermarkPurposeInvalid) {
                    { Text(stringResource(R.string.privacy_watermark_required)) }
                } else {
                    null
                },
                singleLine = true
            )
        }
    }
}

/** Progress, prepared sizes, saved files and the last error. */
@Composable
private fun ExportStatus(uiState: ExportUiState, actions: ExportActions) {
    val context = LocalContext.current
    // Progress is shown only while an export runs, even if an older progress value is still held.
    uiState.progress?.takeIf { uiState.isExporting }?.let {
        Text(stringResource(R.string.creating_export))
        // A total of 0 shows an empty bar instead of dividing by zero and getting NaN; 3 of 12
        // gives 0.25.
        LinearProgressIndicator(
            progress = { if (it.total > 0) it.current.toFloat() / it.total else 0f },
            modifier = Modifier.fillMaxWidth()
        )
    }
    // The total is the sum of all file sizes; one file shows only the total line.
    uiState.result?.let { result ->
        val total = Formatter.formatShortFileSize(context, result.sizes.sum())
        if (result.files.size == 1) {
            Text(stringResource(R.string.file_size, total))
        } else {
            Text(stringResource(R.string.file_size_total, total))
            // Files and sizes are paired by index, and zip stops at the shorter list.
            result.files.zip(result.sizes).forEach { (file, size) ->
                Text(file.name + ": " + Formatter.formatShortFileSize(context, size), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    uiState.saved?.let { saved ->
        val count = saved.items.size
        // The count picks the plural form and fills the first placeholder; a null saveDir puts an
        // empty folder name.
        Text(pluralStringResource(R.plurals.files_saved_to, count, count, saved.saveDir?.name.orEmpty()))
        saved.items.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.fileName, Modifier.weight(1f))
                TextButton({ actions.open(item) }) { Text(stringResource(R.string.open)) }
            }
        }
    }
    // A preparation or share error carries its own text, while a save error carries a string
    // resource to look up.
    val error = when (val e = uiState.error) {
        is ExportError.OnPrepareOrShare -> e.message
        is ExportError.OnSave -> stringResource(e.messageRes)
        null -> null
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun Heading(textRes: Int) {
    // Each heading gets a 12 dp gap above it.
    Text(stringResource(textRes), Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleSmall)
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is selectable, and the radio button gets a null onClick, so each row has a
    // single tap target.
    Row(
        Modifier.fillMaxWidth().selectable(selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected, null)
        Text(label)
    }
}

/**
 * The when has no else branch, so adding a PdfLayoutMode entry will not compile until it gets a
 * label here.
 */
private fun PdfLayoutMode.labelResource(): Int = when (this) {
    PdfLayoutMode.A4_DOCUMENT -> R.string.pdf_layout_a4
    PdfLayoutMode.CHINA_ID_CARD -> R.string.pdf_layout_china_id
    PdfLayoutMode.ID1_CARD -> R.string.pdf_layout_id1
    PdfLayoutMode.CHINA_MARRIAGE_CERTIFICATE -> R.string.pdf_layout_marriage_certificate
}
