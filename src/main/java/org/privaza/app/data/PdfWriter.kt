/*
 * Contract for writing JPEG-based export pages as a PDF to an output stream.
 */
package org.privaza.app.data

import org.privaza.app.domain.PageToExport
import org.privaza.app.domain.PdfExportOptions
import java.io.IOException
import java.io.OutputStream

interface PdfWriter {
    /**
     * Declared to throw IOException, so Java callers must handle it.
     */
    @Throws(IOException::class)
    suspend fun writePdfFromJpegs(
        pages: List<PageToExport>,
        outputStream: OutputStream,
        options: PdfExportOptions,
        onProgress: (currentPage: Int) -> Unit
    )
}
