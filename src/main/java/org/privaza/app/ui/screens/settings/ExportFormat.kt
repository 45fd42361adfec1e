/*
 * Supported export formats, each paired with its MIME type string.
 */
package org.privaza.app.ui.screens.settings

enum class ExportFormat(val mimeType: String) {
    PDF("application/pdf"),
    JPEG("image/jpeg")
}
