/*
 * One-off export signals: share a result, request a save, or report a completed save.
 */
package org.privaza.app.ui.screens.export

internal sealed interface ExportEvent {
    data class Share(val result: ExportResult) : ExportEvent
    data object RequestSave : ExportEvent
    data object SaveCompleted : ExportEvent
}
