/*
 * Exercises ExportViewModel end to end under Robolectric, with pages that are synthetic JPEGs of a
 * black circle on white. Preparation is started and then joined blocking, and the resulting PDFs
 * are opened with PdfBox to check page sizes, image placements and watermark pixels. Saving is
 * driven through saveToExportDir and polled until the state carries either a saved result or an
 * error. The target is either a granted document tree for a Scans folder or, without a folder, the
 * MediaStore collections. Tests follow the order: set the document and settings, prepare, then
 * share, save or open.
 */
package org.privaza.app.ui.screens.export

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import com.tom_roush.pdfbox.contentstream.operator.Operator
import com.tom_roush.pdfbox.cos.COSNumber
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.privaza.app.R
import org.privaza.app.cleanUpOldExportFiles
import org.privaza.app.data.RecentDocumentStore
import org.privaza.app.domain.CardArrangement
import org.privaza.app.domain.ExportQuality
import org.privaza.app.domain.Jpeg
import org.privaza.app.domain.JpegProvider
import org.privaza.app.domain.PageToExport
import org.privaza.app.domain.PdfFileMode
import org.privaza.app.domain.PdfLayoutMode
import org.privaza.app.domain.ScanPage
import org.privaza.app.ui.screens.settings.ExportFormat
import org.privaza.app.ui.screens.settings.ExportSettingsUiState
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A document tree URI for the primary storage Scans folder; grantFolder takes a persistable
     * permission on it, and folder is the matching real path.
     */
    private val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Scans")
    private val folder = File(Environment.getExternalStorageDirectory(), "Scans")

    /**
     * Draws a circle with a default Paint, radius a third of the height, centred on a white
     * bitmap, and compresses it to JPEG at quality 90.
     */
    private fun jpeg(width: Int, height: Int): Jpeg {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.WHITE); drawCircle(width / 2f, height / 2f, height / 3f, Paint()) }
        return Jpeg(ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
    }

    /**
     * Builds a view model with pages p1..pN whose JpegProvider draws a fresh w x h image on each
     * call; settings use LOW quality and the name Scans, and a null dir means no export folder.
     */
    private fun vm(pages: Int, format: ExportFormat = ExportFormat.PDF, dir: String? = null, w: Int = 300, h: Int = 200) =
        ExportViewModel(app).apply {
            setDocument(
                (1..pages).map { PageToExport(ScanPage("p$it", null), JpegProvider { jpeg(w, h) }) },
                ExportSettingsUiState(dir, "Scans", format, ExportQuality.LOW)
            )
        }

    /**
     * Starts preparation if needed and blocks until the job ends; the non-null assertions fail the
     * test if no job was started or no result was set.
     */
    private fun ExportViewModel.prepared(): ExportResult {
        prepareExportIfNeeded()
        runBlocking { preparationJob!!.join() }
        return uiState.value.result!!
    }

    /**
     * Switches to the ID card layout with the two sides stacked vertically, in one merged PDF
     * unless mode says otherwise.
     */
    private fun ExportViewModel.card(mode: PdfFileMode = PdfFileMode.MERGED) = apply {
        setPdfLayoutMode(PdfLayoutMode.CHINA_ID_CARD)
        setCardArrangement(CardArrangement.VERTICAL)
        setPdfFileMode(mode)
    }

    private fun <T> pdf(file: File, read: (List<PDPage>) -> T): T = PDDocument.load(file).use { read(it.pages.toList()) }

    /** The "w 0 0 h x y cm" image placements of a page. */
    private fun placements(page: PDPage): List<List<Float>> {
        // In a content stream, cm follows its six operands a b c d e f, so the six tokens before
        // each cm are read as numbers: index 0 is the drawn width, 3 the height and 5 the vertical
        // offset.
        val tokens = PDFStreamParser(page).apply { parse() }.tokens
        return tokens.indices.filter { (tokens[it] as? Operator)?.name == "cm" }
            .map { i -> tokens.subList(i - 6, i).map { (it as COSNumber).floatValue() } }
    }

    /**
     * Decodes every image XObject on the first page of the single prepared PDF, so tests can
     * compare pixels.
     */
    private fun cardImages(vm: ExportViewModel) = pdf(vm.prepared().files.single()) { pages ->
        pages[0].resources.let { res -> res.xObjectNames.map { (res.getXObject(it) as PDImageXObject).image } }
    }

    private fun ExportViewModel.saved(): ExportUiState {
        saveToExportDir(app)
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round so posted state updates land.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (uiState.value.saved != null || uiState.value.error != null) return uiState.value
            Thread.sleep(10)
        }
        error("Save did not finish")
    }

    private fun grantFolder() = app.contentResolver.takePersistableUriPermission(
        tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    )

    @Test
    fun a4PdfHasOneA4PagePerScan() {
        val sizes = pdf(vm(3).prepared().files.single()) { pages -> pages.map { it.mediaBox.width to it.mediaBox.height } }
        // Rounds to one decimal: 210 / 25.4 * 72 = 595.28 points becomes 595.3, and 297 / 25.4 *
        // 72 = 841.89 becomes 841.9.
        assertEquals(List(3) { 595.3f to 841.9f }, sizes.map { (w, h) -> Math.round(w * 10) / 10f to Math.round(h * 10) / 10f })
    }

    @Test
    fun idCardSidesShareOneA4SheetAtTrueSize() {
        val cards = pdf(vm(2).card().prepared().files.single()) { pages ->
            assertEquals(1, pages.size)
            placements(pages[0])
        }
        // 85.6 x 54 mm at 72 points per inch, one above the other.
        assertEquals(2, cards.size)
        // 85.6 / 25.4 * 72 = 242.6 points wide and 54 / 25.4 * 72 = 153.1 points high.
        cards.forEach { assertEquals(242.6f, it[0], 0.1f); assertEquals(153.1f, it[3], 0.1f) }
        // PDF y grows upward, so an offset more than one card height above the second card's puts
        // the first card fully above it, without overlap.
        assertTrue(cards[0][5] > cards[1][5] + 153f)
    }

    @Test
    fun separateModeGivesOnePdfPerSheet() {
        val files = vm(3).apply { setPdfFileMode(PdfFileMode.SEPARATE) }.prepared().files
        // Three scans in separate mode give three files of one page each.
        assertEquals(listOf(1, 1, 1), files.map { f -> pdf(f) { it.size } })
    }

    @Test
    fun watermarkIsDrawnOnEachCard() {
        val plain = cardImages(vm(2).card())
        val marked = cardImages(vm(2).card().apply { setWatermarkEnabled(true); setWatermarkPurpose("银行 开户") })
        // Every fourth pixel in each direction is sampled; a sample counts when the marked image
        // is bluish (blue above red by more than 40) and differs from the plain image, and each
        // card needs more than 50 such samples.
        plain.zip(marked).forEach { (a, b) ->
            val changed = (0 until a.width step 4).sumOf { x ->
                (0 until a.height step 4).count { y -> Color.blue(b.getPixel(x, y)) - Color.red(b.getPixel(x, y)) > 40 && a.getPixel(x, y) != b.getPixel(x, y) }
            }
            assertTrue("changed $changed", changed > 50)
        }
    }

    @Test
    fun jpegExportGivesOneShrunkJpegPerPage() {
        val files = vm(2, ExportFormat.JPEG, w = 2000, h = 1000).prepared().files
        // Only the width is checked: both 2000 x 1000 pages come out 1600 pixels wide at LOW
        // quality.
        assertEquals(listOf(1600, 1600), files.map { Jpeg(it.readBytes()).toBitmap().width })
    }

    @Test
    fun savedFileCarriesTheTypedName() {
        grantFolder()
        val state = vm(1, dir = tree.toString()).apply { setFilename("Bank form"); prepared() }.saved()
        // The typed name gets the .pdf extension, and the file appears in the real folder behind
        // the tree URI.
        assertEquals("Bank form.pdf", state.saved!!.items.single().fileName)
        assertTrue(File(folder, "Bank form.pdf").isFile)
    }

    @Test
    fun saveToFolderShareAndOpen() {
        grantFolder()
        val vm = vm(2, dir = tree.toString()).apply { setPdfFileMode(PdfFileMode.SEPARATE) }
        val prepared = vm.prepared()
        vm.share(app)
        // share starts a chooser whose EXTRA_INTENT holds the send intent, which for two files is
        // ACTION_SEND_MULTIPLE.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // The second file's URI in the clip data must come from the app's file provider authority.
        assertEquals("com.example.scanner.fileprovider", send.clipData!!.getItemAt(1).uri.authority)

        val items = vm.saved().saved!!.items
        // Each saved file must match its prepared file byte for byte, in the same order.
        items.zip(prepared.files).forEach { (item, file) ->
            assertTrue(File(folder, item.fileName).readBytes().contentEquals(file.readBytes()))
        }
        // The recent store lists the newest first, so its first two entries are the saved items in
        // reverse order.
        assertEquals(items.map { it.uri.toString() }.reversed(), RecentDocumentStore(app).load().take(2).map { it.uri })
        vm.open(app, items[0])
        val view = shadowOf(app).nextStartedActivity
        // open starts ACTION_VIEW on the chosen item's URI.
        assertEquals(Intent.ACTION_VIEW to items[0].uri, view.action to view.data)
    }

    @Test
    fun oldPreparedFilesAreRemovedAtStart() {
        val vm = vm(1)
        val fresh = vm.prepared().files.single()
        // A directory in the export cache dated 7,200,000 ms (two hours) in the past stands for
        // leftovers of an earlier run.
        val old = File(app.cacheDir, "export/old").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 7_200_000) }
        // The view model is passed lazily; the file just prepared must survive the cleanup, while
        // the old directory is removed.
        cleanUpOldExportFiles(lazy { vm })
        assertTrue(fresh.isFile)
        assertTrue(!old.exists())
    }

    @Test
    fun sameKeyIsPreparedOnceAndChangesOrCancelRestart() {
        val vm = vm(2)
        val result = vm.prepared()
        val job = vm.preparationJob
        // Asking again with unchanged settings returns the same result object and keeps the same
        // job; switching to the card layout gives a new result.
        assertSame(result, vm.prepared())
        assertSame(job, vm.preparationJob)
        assertNotSame(result, vm.card().prepared())

        val gate = CompletableDeferred<Unit>()
        // The gate suspends the page provider, so this preparation cannot finish before it is
        // cancelled.
        vm.setDocument(listOf(PageToExport(ScanPage("slow", null)) { gate.await(); jpeg(300, 200) }), ExportSettingsUiState())
        vm.prepareExportIfNeeded()
        vm.cancelPreparationJob()
        runBlocking { vm.preparationJob!!.join() }
        // After cancelling and joining, no result is set; once the gate opens, a fresh preparation
        // completes with one file.
        assertNull(vm.uiState.value.result)
        gate.complete(Unit)
        assertEquals(1, vm.prepared().files.size)
    }

    @Test
    fun cardSheetsGroupIntoSeparateFiles() {
        val files = vm(3).card(PdfFileMode.SEPARATE).prepared().files
        assertEquals(listOf(1, 1), files.map { f -> pdf(f) { it.size } })
        assertEquals(listOf(2, 1), files.map { f -> pdf(f) { placements(it[0]).size } })
    }

    @Test
    fun invalidPurposeAsksForOneInsteadOfFailing() {
        val vm = vm(2).card()
        vm.setWatermarkEnabled(true)
        // An empty string, whitespace only, 31 characters (one over 30) and a control character
        // each mark the purpose invalid and leave no result.
        listOf("", " \t ", "x".repeat(31), "a\u0007b").forEach {
            vm.setWatermarkPurpose(it)
            vm.prepareExportIfNeeded()
            assertTrue(vm.uiState.value.watermarkPurposeInvalid)
            assertNull(vm.uiState.value.result)
        }
        // Words with leading, inner and trailing whitespace are accepted, and preparation
        // succeeds.
        vm.setWatermarkPurpose("  bank \t account ")
        assertEquals(1, vm.prepared().files.size)
    }

    @Test
    fun withoutAFolderPdfsGoToDownloadsAndJpegsToTheGallery() {
        // Without a folder, PDFs land in the downloads collection and JPEGs in the images
        // collection; each is checked by URI prefix and identical content.
        listOf(ExportFormat.PDF to "content://media/external/downloads", ExportFormat.JPEG to "content://media/external_primary/images")
            .forEach { (format, collection) ->
                val vm = vm(1, format)
                val file = vm.prepared().files.single()
                val item = vm.saved().saved!!.items.single()
                assertTrue(item.uri.toString().startsWith(collection))
                assertTrue(app.contentResolver.openInputStream(item.uri)!!.use { it.readBytes() }.contentEquals(file.readBytes()))
            }
    }

    @Test
    fun saveErrorsAreReported() {
        // No folder on Android 9: a PDF has nowhere to go.
        val pdfOnly = vm(1).apply { prepared() }
        // Forcing SDK_INT to 28 puts the save on the Android 9 path; the finally block sets it to
        // 35 again so later tests do not see 28.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        val noDir = try {
            pdfOnly.saved().error as ExportError.OnSave
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        assertEquals(R.string.error_save, noDir.messageRes)
        // The error keeps the generic save message, with ExportDirectoryRequiredException as its
        // throwable.
        assertTrue(noDir.throwable is ExportDirectoryRequiredException)

        // This folder URI was never granted, so saving reports lost permission and carries the
        // folder's URI in saveDir.
        val lost = vm(1, dir = tree.toString()).apply { prepared() }.saved().error as ExportError.OnSave
        assertEquals(R.string.error_export_dir_permission_lost, lost.messageRes)
        assertEquals(tree, lost.saveDir!!.uri)
    }
}
