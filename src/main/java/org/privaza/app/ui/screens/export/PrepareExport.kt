/*
 * Runs one export generation pass on the view model, resetting UI state, reporting page progress
 * and storing either the result or an error. The state is first rebuilt with isExporting true and
 * progress 0 of pageCount. The generator then drives progress through the callback. Cancellation
 * is rethrown, other failures become an ExportError, and the finally block clears isExporting.
 */
package org.privaza.app.ui.screens.export

import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import org.privaza.app.domain.ExportQuality
import org.privaza.app.domain.PdfExportOptions
import org.privaza.app.domain.PdfFileMode
import org.privaza.app.ui.screens.settings.ExportFormat

internal suspend fun ExportViewModel.prepareExport(
    format: ExportFormat,
    quality: ExportQuality,
    pdfExportOptions: PdfExportOptions,
    pdfFileMode: PdfFileMode,
    pageCount: Int
) {
    // Fresh state that only keeps the current export settings
    _uiState.update { ui ->
        ExportUiState(
            format,
            ui.filename,
            true,
            ExportProgress(0, pageCount),
            ui.pdfLayoutMode,
            ui.pdfFileMode,
            ui.cardArrangement,
            ui.watermarkEnabled,
            ui.watermarkPurpose
        )
    }
    // Shared by both generators; each call replaces only progress, e.g. done=3 with pageCount=10
    // gives 3 of 10.
    val onProgress: (Int) -> Unit = { done ->
        _uiState.update { it.copy(progress = ExportProgress(done, pageCount)) }
    }
    try {
        val startTime = System.currentTimeMillis()
        // Only JPEG takes the image path; every other format falls through to PDF generation.
        val result = when (format) {
            ExportFormat.JPEG -> generateJpegs(quality, onProgress)
            else -> generatePdf(quality, pdfExportOptions, pdfFileMode, onProgress)
        }
        _uiState.update { it.copy(result = result) }
        // Reached only on success, so failed runs log no timing.
        val elapsed = System.currentTimeMillis() - startTime
        Log.i(
            "Export",
            "Generation: $pageCount pages, $quality, $elapsed ms"
        )
    } catch (e: CancellationException) {
        throw e // ne jamais avaler l'annulation (bonne pratique coroutines)
    } catch (e: Exception) {
        val msg = "Failed to prepare $format export"
        logger.e("PrivaZa", msg, e)
        _uiState.update { it.copy(error = ExportError.OnPrepareOrShare(msg, e)) }
    } finally {
        // Runs on success, failure and cancellation, so the busy flag never stays set.
        _uiState.update { it.copy(isExporting = false) }
    }
}
