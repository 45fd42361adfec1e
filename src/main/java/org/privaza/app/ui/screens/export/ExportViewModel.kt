/*
 * Holds the export screen's state and turns the current document's pages into PDF or JPEG files in
 * the cache, then passes them to other apps or saves them. setDocument stores the pages and
 * settings, and the setters edit _uiState. prepareExportIfNeeded builds a key from the pages,
 * format, quality, PDF options and file mode, and launches a new job on Dispatchers.IO only when
 * that key changes or when nothing is prepared or running. generateJpegs and generatePdf each
 * write into a fresh random folder and report progress as a page count. share and saveToExportDir
 * act only on the result held in the state, and record failures as an error in the state. save
 * throws its failures to the caller.
 */
package org.privaza.app.ui.screens.export

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns

import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlin.math.roundToInt

import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.privaza.app.BuildConfig
import org.privaza.app.R
import org.privaza.app.data.CloseShieldOutputStream
import org.privaza.app.data.Logger
import org.privaza.app.data.RecentDocument
import org.privaza.app.data.RecentDocumentStore
import org.privaza.app.domain.CardArrangement
import org.privaza.app.domain.ExportQuality
import org.privaza.app.domain.Jpeg
import org.privaza.app.domain.PageToExport
import org.privaza.app.domain.PdfExportOptions
import org.privaza.app.domain.PdfFileMode
import org.privaza.app.domain.PdfLayoutMode
import org.privaza.app.domain.pdfFileGroupSizes
import org.privaza.app.platform.AndroidGalleryImageSaver
import org.privaza.app.platform.AndroidPdfWriter
import org.privaza.app.platform.fingerprint
import org.privaza.app.ui.screens.settings.ExportFormat
import org.privaza.app.ui.screens.settings.ExportSettingsUiState

/** The cache subfolder that holds prepared files, one folder per preparation. */
internal const val PREPARED_DIR = "export"

/**
 * Prepares the document handed over by [setDocument] as PDF or JPEG files in the cache, then
 * shares them or saves them to the export folder of the settings, the Downloads or the gallery.
 */
class ExportViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Writers use update, whose compare-and-set loop keeps a change made from the preparation job
     * on Dispatchers.IO from overwriting a change made on the main thread.
     */
    internal val _uiState = MutableStateFlow(ExportUiState())
    val uiState: StateFlow<ExportUiState> = _uiState.asStateFlow()
    internal val logger = Logger()
    /**
     * There is no replay, so an event sent while nobody collects is lost. With a slow collector,
     * up to four events wait in the buffer, and tryEmit drops any more instead of suspending.
     */
    private val _events = MutableSharedFlow<ExportEvent>(extraBufferCapacity = 4)
    internal val events: SharedFlow<ExportEvent> = _events

    /**
     * The last list handed to setDocument. A preparation copies it to a local when it starts.
     */
    private var pages: List<PageToExport> = emptyList()
    private var settings = ExportSettingsUiState()
    /**
     * The key of the last started preparation. When it is null, the next prepareExportIfNeeded
     * call always starts over.
     */
    private var preparedKey: ExportPreparationKey? = null
    /**
     * The job of the last started preparation. Each new preparation cancels this job and waits for
     * it before doing its own work.
     */
    internal var preparationJob: Job? = null
        private set

    /** A new document (other page ids) gets a fresh default filename. */
    fun setDocument(pages: List<PageToExport>, settings: ExportSettingsUiState) {
        // Page ids are compared in order, so reordering, adding or removing a page counts as a new
        // document, and so does a first call with any pages. Changed settings alone do not count.
        val newDocument = pages.map { it.page.id } != this.pages.map { it.page.id }
        this.pages = pages
        this.settings = settings
        // The state's format always follows the settings. The filename survives calls for the same
        // pages unless it is blank, in which case it gets the timestamped default.
        _uiState.update {
            it.copy(
                format = settings.format,
                filename = if (newDocument || it.filename.isBlank()) defaultFilename() else it.filename
            )
        }
    }

    fun setFilename(filename: String) = _uiState.update { it.copy(filename = filename) }

    /** Keeps the card arrangement when the new layout supports it, else takes its first one. */
    fun setPdfLayoutMode(mode: PdfLayoutMode) = _uiState.update {
        val supported = mode.supportedArrangements()
        // A layout with no supported arrangements keeps whatever arrangement was set, so that
        // arrangement is still there when a card layout comes back.
        val arrangement = if (supported.isEmpty() || it.cardArrangement in supported) it.cardArrangement else supported.first()
        it.copy(pdfLayoutMode = mode, cardArrangement = arrangement)
    }

    fun setPdfFileMode(mode: PdfFileMode) = _uiState.update { it.copy(pdfFileMode = mode) }

    fun setCardArrangement(arrangement: CardArrangement) = _uiState.update { it.copy(cardArrangement = arrangement) }

    fun setWatermarkEnabled(enabled: Boolean) = _uiState.update { it.copy(watermarkEnabled = enabled) }

    fun setWatermarkPurpose(purpose: String) = _uiState.update { it.copy(watermarkPurpose = purpose) }

    /**
     * Starts a preparation unless the last one had the same key and is running or done. An
     * invalid watermark purpose prepares nothing: the screen asks for a valid one.
     */
    fun prepareExportIfNeeded() {
        val state = _uiState.value
        // Format and quality come from the settings, not from the screen state.
        val format = settings.format
        val quality = settings.quality
        val options = try {
            // JPEG exports use default options, so changing PDF options on the screen leaves a
            // JPEG key unchanged and does not restart its preparation.
            if (format == ExportFormat.PDF) pdfExportOptions(state) else PdfExportOptions()
        } catch (e: IllegalArgumentException) {
            // When the options cannot be built, the running job is stopped and progress and
            // results are cleared. If that job was still running, the cancel also clears
            // preparedKey, so a later valid purpose always starts afresh.
            cancelPreparationJob()
            _uiState.update { it.copy(progress = null, result = null, saved = null) }
            return
        }
        // Only PDF has several file modes. JPEG always puts MERGED into the key, so the PDF file
        // mode cannot trigger a new JPEG run.
        val fileMode = if (format == ExportFormat.PDF) state.pdfFileMode else PdfFileMode.MERGED
        val key = ExportPreparationKey(pages.map { it.page.key() }.toImmutableList(), format, quality, options, fileMode)
        // The same key is skipped only while its job is running or its result is present. After a
        // failure or a cancel the result is null, so the same key runs again.
        if (key == preparedKey && (preparationJob?.isActive == true || state.result != null)) return
        preparedKey = key
        // What was prepared before no longer matches the options or pages.
        _uiState.update { it.copy(result = null, saved = null, error = null) }
        // The old job is captured before the new launch so the new coroutine can stop it.
        // pageCount is read now, matching the key, even if setDocument runs before the job starts.
        val previous = preparationJob
        val pageCount = pages.size
        // The previous run is stopped first, so its last state updates land before this one's.
        preparationJob = viewModelScope.launch(Dispatchers.IO) {
            // Joining a job that has already finished returns at once.
            previous?.cancelAndJoin()
            prepareExport(format, quality, options, fileMode, pageCount)
        }
    }

    fun cancelPreparationJob() {
        // The key is cleared only for a running job. A finished result can therefore still be
        // reused, while an interrupted one is prepared again on the next call.
        if (preparationJob?.isActive == true) preparedKey = null
        preparationJob?.cancel()
    }

    /** Removes prepared folders (and stray files) in the cache older than [maxAgeMillis]. */
    fun cleanUpOldPreparedFiles(maxAgeMillis: Long) {
        // Example: a maxAgeMillis of 86_400_000 removes entries last modified more than a day ago.
        // When the export folder does not exist, listFiles returns null and nothing is deleted.
        val limit = System.currentTimeMillis() - maxAgeMillis
        preparedRoot().listFiles()?.filter { it.lastModified() < limit }?.forEach { it.deleteRecursively() }
    }

    internal suspend fun generateJpegs(quality: ExportQuality, onProgress: (Int) -> Unit): ExportResult {
        // A local copy, so the whole run uses one page list even if setDocument replaces it
        // meanwhile.
        val pages = pages
        val dir = newPreparedDir()
        // Files are named from the filename in the state at the moment generation runs.
        val names = exportFileNames(_uiState.value.filename, ExportFormat.JPEG, pages.size)
        val files = pages.mapIndexed { index, page ->
            currentCoroutineContext().ensureActive()
            File(dir, names[index]).apply {
                writeBytes(reencode(page.jpeg.get(), quality).bytes)
                // Progress counts from 1: three pages report 1, 2 and 3.
                onProgress(index + 1)
            }
        }
        return ExportResult(files, ExportFormat.JPEG)
    }

    /** One PDF per group of [pdfFileGroupSizes]: a single one when MERGED. */
    internal suspend fun generatePdf(
        quality: ExportQuality,
        pdfExportOptions: PdfExportOptions,
        pdfFileMode: PdfFileMode,
        onProgress: (Int) -> Unit
    ): ExportResult {
        // PDFBox's Android resources are loaded before any PDF is written.
        PDFBoxResourceLoader.init(getApplication())
        val pages = pages
        val dir = newPreparedDir()
        // The number of pages for each output file. For example, if it returns [2, 3], two files
        // are written.
        val groups = pdfFileGroupSizes(pages.size, pdfExportOptions, pdfFileMode)
        val names = exportFileNames(_uiState.value.filename, ExportFormat.PDF, groups.size)
        var done = 0
        // done is the index of each group's first page. With groups [2, 3], the first file takes
        // pages 0 and 1 and the second takes pages 2 to 4.
        val files = groups.mapIndexed { index, size ->
            val group = pages.subList(done, done + size).map { page ->
                PageToExport(page.page) {
                    // The re-encode sits in a block instead of running here, and a cancellation
                    // check comes before each re-encode.
                    currentCoroutineContext().ensureActive()
                    reencode(page.jpeg.get(), quality)
                }
            }
            // Copied to a val because done moves on after this group. Adding it to the writer's
            // count continues the page numbers across files instead of restarting them for each
            // file.
            val offset = done
            val file = File(dir, names[index])
            // use closes the file's stream once the writer returns or throws.
            file.outputStream().use { out ->
                AndroidPdfWriter().writePdfFromJpegs(group, CloseShieldOutputStream(out), pdfExportOptions) { onProgress(offset + it) }
            }
            done += size
            file
        }
        return ExportResult(files, ExportFormat.PDF)
    }

    /**
     * Saves each prepared file under the current filename: into the document tree [dir], into
     * the gallery (JPEG pages, [dir] the images collection) or into Downloads.
     */
    internal suspend fun save(context: Context, dir: SaveDir, format: ExportFormat): SavedBundle =
        withContext(Dispatchers.IO) {
            // Throws IllegalStateException when nothing is prepared.
            val result = checkNotNull(_uiState.value.result) { "Nothing prepared to save" }
            val resolver = context.contentResolver
            // A document tree needs a persisted write grant. Without one, the save throws before
            // any file is created.
            val isTree = DocumentsContract.isTreeUri(dir.uri)
            if (isTree && resolver.persistedUriPermissions.none { it.uri == dir.uri && it.isWritePermission }) {
                throw MissingExportDirPermissionException(dir.uri)
            }
            // Names come from the current filename, so a rename made after preparation applies to
            // the saved copies, while the cache files keep their old names.
            val names = exportFileNames(_uiState.value.filename, format, result.files.size)
            // Files are paired with names by index. A branch that yields null throws IOException,
            // which stops the loop; files saved before it stay saved.
            val items = result.files.zip(names).map { (file, name) ->
                val uri = when {
                    // The new document is created in the tree's root document and then filled from
                    // the cache file.
                    isTree -> DocumentsContract.createDocument(
                        resolver,
                        DocumentsContract.buildDocumentUriUsingTree(dir.uri, DocumentsContract.getTreeDocumentId(dir.uri)),
                        format.mimeType,
                        name
                    )?.also { copyTo(resolver, file, it) }
                    // The gallery branch sends the bytes as a JPEG under a name built from the
                    // file name and a hash of its content.
                    dir.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI -> file.readBytes().let {
                        AndroidGalleryImageSaver(context).save(galleryPageId(name, it), Jpeg(it))
                    }
                    else -> saveToDownloads(context, file, name, format.mimeType)
                } ?: throw IOException("Could not create $name")
                // The provider's display name can differ from the requested name. The requested
                // name is used when the provider reports none.
                SavedItem(uri, displayName(resolver, uri) ?: name, format)
            }
            SavedBundle(items, dir)
        }

    /** Sends the prepared files to another app through the FileProvider. */
    fun share(context: Context) {
        // Does nothing when nothing is prepared.
        val result = _uiState.value.result ?: return
        try {
            val uris = result.files.map {
                // The authority is the application id plus ".fileprovider". Any exception from
                // getUriForFile reaches the catch below and becomes an error in the state.
                FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.fileprovider", it)
            }
            // One file is sent with ACTION_SEND and a single stream; several files use
            // ACTION_SEND_MULTIPLE with a list of streams.
            val send = if (uris.size == 1) {
                Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
            send.setType(result.format.mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Every URI is also put in the clip data, so the read grant flag covers all of them
            // and not just the first.
            send.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            // The chooser lets the user pick a different target app each time.
            context.startActivity(newTaskIfNeeded(context, Intent.createChooser(send, context.getString(R.string.share_document))))
            // Emitted only after the chooser has started without an exception.
            _events.tryEmit(ExportEvent.Share(result))
        } catch (e: Exception) {
            val message = context.getString(R.string.error_share)
            logger.e(TAG, message, e)
            _uiState.update { it.copy(error = ExportError.OnPrepareOrShare(message, e)) }
        }
    }

    /**
     * Saves to the export folder of the settings; without one, PDFs go to Downloads (Android 10
     * and later only) and JPEGs to the gallery. Each saved file becomes a recent document.
     */
    fun saveToExportDir(context: Context) {
        // Does nothing when nothing is prepared. The format is the result's format, which can
        // differ from the settings when they changed after preparation.
        val format = _uiState.value.result?.format ?: return
        viewModelScope.launch {
            // Declared outside the try so the catch can tell gallery failures from other failures.
            var dir: SaveDir? = null
            try {
                dir = saveDir(context, format)
                val bundle = saveBundle(context, dir, format)
                val store = RecentDocumentStore(context)
                val now = System.currentTimeMillis()
                // All items of one save share a single timestamp.
                bundle.items.forEach { store.add(RecentDocument(it.uri.toString(), it.fileName, format.mimeType, now)) }
                _uiState.update { it.copy(saved = bundle, error = null) }
                _events.tryEmit(ExportEvent.SaveCompleted)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e(TAG, "Failed to save $format export", e)
                // Example: a SecurityException while saving to the gallery gives
                // gallery_permission_denied, and any other gallery exception gives
                // gallery_save_failed. A failure in saveDir leaves dir null, so
                // ExportDirectoryRequiredException gives error_save.
                val messageRes = when {
                    e is MissingExportDirPermissionException -> R.string.error_export_dir_permission_lost
                    dir?.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI && e is SecurityException ->
                        R.string.gallery_permission_denied
                    dir?.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI -> R.string.gallery_save_failed
                    else -> R.string.error_save
                }
                _uiState.update { it.copy(error = ExportError.OnSave(messageRes, dir, e)) }
            }
        }
    }

    /** Views a saved file in another app. */
    fun open(context: Context, item: SavedItem) {
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(item.uri, item.format.mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(newTaskIfNeeded(context, view))
        } catch (e: ActivityNotFoundException) {
            _uiState.update { it.copy(error = ExportError.OnSave(R.string.error_no_app, it.saved?.saveDir, e)) }
        }
    }

    /**
     * Arrangement and watermark apply only to card layouts. Other layouts always get VERTICAL and
     * no watermark, so changing those options has no effect on their key.
     */
    private fun pdfExportOptions(state: ExportUiState) = PdfExportOptions(
        state.pdfLayoutMode,
        if (state.pdfLayoutMode.isCard) state.cardArrangement else CardArrangement.VERTICAL,
        state.watermarkPurpose.takeIf { state.pdfLayoutMode.isCard && state.watermarkEnabled }
    )

    private fun saveDir(context: Context, format: ExportFormat): SaveDir {
        // A folder chosen in the settings wins for both formats.
        settings.dirUri?.let { return SaveDir(Uri.parse(it), settings.dirName) }
        if (format == ExportFormat.JPEG) {
            return SaveDir(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES)
        }
        // MediaStore.Downloads exists only from Android 10 (API 29), so earlier versions need a
        // folder chosen in the settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw ExportDirectoryRequiredException()
        return SaveDir(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            Environment.DIRECTORY_DOWNLOADS + "/" + context.getString(R.string.download_dirname)
        )
    }

    /** Android 10 and later: a pending Downloads entry, written, then published. */
    private fun saveToDownloads(context: Context, file: File, name: String, mimeType: String): Uri? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + context.getString(R.string.download_dirname))
            // A pending entry is hidden from other apps until IS_PENDING is set back to 0 below.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // A failed insert returns null, which save turns into an IOException.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        copyTo(resolver, file, uri)
        resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
        return uri
    }

    private fun copyTo(resolver: ContentResolver, file: File, uri: Uri) {
        // A provider that returns no stream makes the save fail with an IOException.
        val output = resolver.openOutputStream(uri, "w") ?: throw IOException("Cannot write $uri")
        output.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    private fun displayName(resolver: ContentResolver, uri: Uri): String? =
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // Returns null when the provider returns no cursor or no row.
            if (it.moveToFirst()) it.getString(0) else null
        }

    private fun preparedRoot() = File(getApplication<Application>().cacheDir, PREPARED_DIR)

    /**
     * Each run gets its own random folder, so a new preparation never writes over the files of an
     * earlier one.
     */
    private fun newPreparedDir() = File(preparedRoot(), UUID.randomUUID().toString()).apply { mkdirs() }

    private companion object {
        const val TAG = "PrivaZa"
    }
}

/**
 * Uses the pattern yyyyMMdd_HHmmss at the device's local time. Locale.US keeps the digits ASCII
 * whatever the device language.
 */
private fun defaultFilename() = "Scan_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

/** Names for [count] files: "name.ext", or "name_1.ext"… when there are several. */
private fun exportFileNames(filename: String, format: ExportFormat, count: Int): List<String> {
    // The name is trimmed, then each backslash, slash, colon, asterisk, question mark, double
    // quote, angle bracket, pipe and control character becomes an underscore; an empty result
    // becomes Scan. Example: " a/b " gives a_b.
    val base = filename.trim().replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").ifEmpty { "Scan" }
    val extension = if (format == ExportFormat.PDF) "pdf" else "jpg"
    // Example: base Receipt with count 3 gives Receipt_1.pdf, Receipt_2.pdf and Receipt_3.pdf. A
    // count of 1 gives Receipt.pdf, and a count of 0 gives an empty list.
    return if (count == 1) listOf("$base.$extension") else (1..count).map { "${base}_$it.$extension" }
}

/**
 * Gallery names allow letters, digits and underscores only; the content hash keeps a name from
 * meeting other content, since the gallery never overwrites an image.
 */
private fun galleryPageId(name: String, bytes: ByteArray): String {
    // The first four bytes of the fingerprint, written as eight lowercase hex digits.
    val hash = fingerprint(bytes).hash.take(4).joinToString("") { "%02x".format(it) }
    // Example: Receipt 2.jpg becomes Receipt_2 followed by an underscore and the eight hex digits.
    return name.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9_]"), "_") + "_" + hash
}

/** Re-encodes at the quality's JPEG quality, the long side shrunk to at most its maxPixels. */
private fun reencode(jpeg: Jpeg, quality: ExportQuality): Jpeg {
    val source = jpeg.toBitmap()
    // Example: a 4000x3000 image with maxPixels 2000 gets scale 0.5 and becomes 2000x1500. An
    // image already within the limit keeps scale 1 and is only recompressed.
    val scale = minOf(1f, quality.maxPixels.toFloat() / maxOf(source.width, source.height))
    val bitmap = if (scale < 1f) {
        // Each side is at least 1 pixel, so a very thin image never scales to zero width or
        // height.
        Bitmap.createScaledBitmap(
            source,
            (source.width * scale).roundToInt().coerceAtLeast(1),
            (source.height * scale).roundToInt().coerceAtLeast(1),
            true
        )
    } else {
        source
    }
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality.jpegQuality, out)
    // The scaled bitmap is recycled only when it is a separate object from the source, so the
    // source is never recycled twice.
    if (bitmap !== source) bitmap.recycle()
    source.recycle()
    return Jpeg(out.toByteArray())
}

/**
 * A context that is not an Activity has no task to start into, so FLAG_ACTIVITY_NEW_TASK is added
 * in that case.
 */
private fun newTaskIfNeeded(context: Context, intent: Intent): Intent =
    if (context is Activity) intent else intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
