/*
 * Builds a PDF from a list of JPEG pages in one of two layouts and writes it to a stream.
 * writePdfFromJpegs creates the document, sets its metadata and passes that one document to either
 * the A4 path or the card path, saving it only after all pages are added. The A4 path embeds each
 * JPEG's bytes directly, one image per A4 page. The card path decodes each JPEG to a bitmap,
 * optionally watermarks it, re-encodes it and packs several images onto each A4 page. Both paths
 * report a running count of finished input pages through onProgress.
 */
package org.privaza.app.platform

import android.graphics.Bitmap
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.io.OutputStream
import java.util.Calendar
import org.privaza.app.data.PdfWriter
import org.privaza.app.domain.PageToExport
import org.privaza.app.domain.PdfExportOptions
import org.privaza.app.domain.PdfLayoutMode
import org.privaza.app.domain.PdfRect
import org.privaza.app.domain.StandardPhysicalSizes
import org.privaza.app.domain.cardPlacements
import org.privaza.app.domain.fitInside
import org.privaza.app.domain.millimetersToPoints

class AndroidPdfWriter : PdfWriter {

    override suspend fun writePdfFromJpegs(
        pages: List<PageToExport>,
        outputStream: OutputStream,
        options: PdfExportOptions,
        onProgress: (processedPages: Int) -> Unit
    ) {
        // An empty list fails here with IllegalArgumentException, before any document is created.
        require(pages.isNotEmpty()) { "Cannot export an empty document" }
        // use closes the document whether saving succeeds or an exception is thrown midway.
        PDDocument().use { document ->
            document.documentInformation.apply {
                creationDate = Calendar.getInstance()
                creator = "\u65b9\u5bf8\u626b\u63cf 2.0.14"
            }
            // Every layout mode other than A4_DOCUMENT takes the card path, which asks the mode
            // for its card size.
            if (options.layoutMode == PdfLayoutMode.A4_DOCUMENT) {
                writeA4DocumentPages(document, pages, onProgress)
            } else {
                writeCardPages(document, pages, options, onProgress)
            }
            document.save(outputStream)
        }
    }

    private suspend fun writeA4DocumentPages(
        document: PDDocument,
        pages: List<PageToExport>,
        onProgress: (processedPages: Int) -> Unit
    ) {
        val paperWidth = StandardPhysicalSizes.A4.width.millimetersToPoints()
        val paperHeight = StandardPhysicalSizes.A4.height.millimetersToPoints()
        val paperRect = PdfRect(
            x = 0f,
            y = 0f,
            width = paperWidth,
            height = paperHeight
        )

        // Each input page becomes exactly one PDF page, so the progress count is simply index + 1.
        for ((index, page) in pages.withIndex()) {
            // The JPEG bytes are embedded as they are, without re-encoding.
            val jpeg = page.jpeg.get()
            val pdImage = JPEGFactory.createFromByteArray(document, jpeg.bytes)
            // The image is drawn at the rectangle fitInside returns for its pixel size within the
            // full page, with no margin added here.
            val imageRect = fitInside(
                pdImage.width,
                pdImage.height,
                paperRect
            )

            val pdPage = createA4Page()
            document.addPage(pdPage)
            PDPageContentStream(document, pdPage).use { content ->
                content.drawImage(
                    pdImage,
                    imageRect.x,
                    imageRect.y,
                    imageRect.width,
                    imageRect.height
                )
            }
            onProgress(index + 1)
        }
    }

    private suspend fun writeCardPages(
        document: PDDocument,
        pages: List<PageToExport>,
        options: PdfExportOptions,
        onProgress: (processedPages: Int) -> Unit
    ) {
        val cardSize = options.layoutMode.cardSize()
        val placements = cardPlacements(cardSize, options.cardArrangement)
        // This counter runs across all sheets, so progress keeps rising instead of restarting on
        // each sheet.
        var processedPages = 0

        // chunked puts itemsPerPage images on each sheet, and the last sheet may hold fewer. For
        // example, 5 pages at 2 per sheet give sheets of 2, 2 and 1, so the last sheet's second
        // slot stays empty.
        pages.chunked(options.cardArrangement.itemsPerPage).forEach { pageGroup ->
            val pdPage = createA4Page()
            document.addPage(pdPage)
            PDPageContentStream(document, pdPage).use { content ->
                pageGroup.forEachIndexed { slotIndex, page ->
                    val sourceJpeg = page.jpeg.get()
                    val pdImage = createCardImage(
                        document,
                        sourceJpeg.toBitmap(),
                        options.watermarkText
                    )
                    // Within a sheet, the slot index picks the matching entry from cardPlacements,
                    // so images fill slots in the order of the placements list.
                    val placement = placements[slotIndex]
                    content.drawImage(
                        pdImage,
                        placement.x,
                        placement.y,
                        placement.width,
                        placement.height
                    )
                    processedPages++
                    onProgress(processedPages)
                }
            }
        }
    }

    private fun createCardImage(
        document: PDDocument,
        originalImage: Bitmap,
        watermarkText: String?
    ): PDImageXObject {
        val imageToPrint = watermarkText?.let { text ->
            // The watermark is drawn on a mutable copy, not on the source bitmap.
            originalImage.copy(Bitmap.Config.ARGB_8888, true).apply {
                drawPrivacyWatermark(this, text)
            }
        } ?: originalImage
        // The finally block recycles the watermarked copy and also the original bitmap, so the
        // caller gives up the bitmap it passes in.
        return try {
            JPEGFactory.createFromImage(
                document,
                imageToPrint,
                0.94f
            )
        } finally {
            if (imageToPrint !== originalImage) {
                imageToPrint.recycle()
            }
            originalImage.recycle()
        }
    }
}
