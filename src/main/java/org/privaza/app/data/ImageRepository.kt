/*
 * Stores the scan on disk under one lock and offers lock-free reads of the last committed page
 * list. Every write goes through change, which edits PageStore under a Mutex on the IO dispatcher,
 * rewrites the metadata file and then publishes a new snapshot. pages, jpeg and source read only
 * that snapshot. Rotation, colour mode and crop edits re-make the page JPEG from its source file
 * through ImageProcessor. Thumbnails are cached in memory by PageViewKey, so any change to a
 * page's key misses the cache.
 */
package org.privaza.app.data

import android.graphics.Bitmap
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.privaza.app.domain.Jpeg
import org.privaza.app.domain.PageMetadata
import org.privaza.app.domain.PageViewKey
import org.privaza.app.domain.ScanPage
import org.privaza.app.platform.ImageProcessor
import org.privaza.imageprocessing.ColorMode
import org.privaza.imageprocessing.ImageSize
import org.privaza.imageprocessing.Point
import org.privaza.imageprocessing.Quad

/**
 * The scan kept in [scanRootDir]: each page's JPEG and source JPEG, and a metadata file that
 * holds the page order and how each page is made. Folders of version 1 are read too.
 */
class ImageRepository(
    private val scanRootDir: File,
    val imageProcessor: ImageProcessor,
    private val scope: CoroutineScope,
    private val logger: Logger,
) {
    private val mutex = Mutex()
    /**
     * The store is loaded once, at construction, from the metadata file.
     */
    private val store = PageStore(load())
    // What pages() reads without the lock; set after each change.
    @Volatile
    private var snapshot: List<PageV2> = store.pages()
    /**
     * Guarded by synchronizing on the map itself, because IO threads and deleteFiles both use it.
     */
    private val thumbnails = HashMap<PageViewKey, Bitmap>()

    fun pages(): List<ScanPage> = snapshot.map { it.toScanPage() }

    /**
     * Returns null when the id is not in the snapshot, the file is missing or reading fails.
     */
    fun jpeg(id: String): Jpeg? = snapshot.find { it.id == id }?.let { read(it.file) }

    /**
     * A page with no source file is read from its own file.
     */
    fun source(id: String): Jpeg? = snapshot.find { it.id == id }?.let { read(it.sourceFile ?: it.file) }

    suspend fun add(pageJpeg: Jpeg, sourceJpeg: Jpeg, metadata: PageMetadata?, colorMode: ColorMode?): String =
        change {
            val page = write(pageJpeg, sourceJpeg, metadata, colorMode)
            store.addOrReplace(page)
            page.id
        }

    /** Stores the new page in [id]'s position under a new id and removes the old page's files. */
    suspend fun replace(id: String, pageJpeg: Jpeg, sourceJpeg: Jpeg, metadata: PageMetadata?, colorMode: ColorMode?): String =
        change {
            val page = write(pageJpeg, sourceJpeg, metadata, colorMode)
            val old = store.get(id)
            // The old page is fetched before the replace. If the id is no longer stored, the new
            // page is added instead and no files are removed.
            if (store.replace(id, page)) old?.let { deleteFiles(it) } else store.addOrReplace(page)
            page.id
        }

    /**
     * Files are removed only when the store actually held the page.
     */
    suspend fun delete(id: String) = change { store.delete(id)?.let { deleteFiles(it) }; Unit }

    suspend fun movePage(id: String, index: Int) = change { store.move(id, index) }

    suspend fun rotate(id: String, clockwise: Boolean) = remake(id) { it.copy(rotation = it.rotation.rotated(clockwise)) }

    suspend fun setColorMode(id: String, colorMode: ColorMode) = remake(id) { it.copy(colorMode = colorMode) }

    /** [quad] is normalized (0..1) in the unrotated source. */
    suspend fun setUserQuad(id: String, quad: Quad) =
        remake(id) { it.copy(quad = quad.toNormalizedQuad(), quadVersion = it.quadVersion + 1) }

    suspend fun getThumbnail(key: PageViewKey): Bitmap? = withContext(Dispatchers.IO) {
        // A cached bitmap is returned at once. Otherwise the page JPEG is decoded, scaled and
        // cached. The result is null when the page is gone or making the thumbnail fails.
        synchronized(thumbnails) { thumbnails[key] }?.let { return@withContext it }
        try {
            val bitmap = jpeg(key.pageId)?.let { imageProcessor.thumbnail(it) } ?: return@withContext null
            synchronized(thumbnails) { thumbnails[key] = bitmap }
            bitmap
        } catch (e: Exception) {
            logger.e(TAG, "Cannot make the thumbnail of ${key.pageId}", e)
            null
        }
    }

    suspend fun clear() = change {
        store.clear()
        // Every file except the metadata file is removed, and change then rewrites that file with
        // an empty list.
        scanRootDir.listFiles()?.forEach { if (it.name != METADATA_FILE) it.delete() }
        synchronized(thumbnails) { thumbnails.clear() }
    }

    /** Re-makes the page JPEG from its source after [transform] changed how it is made. */
    private suspend fun remake(id: String, transform: (PageV2) -> PageV2) = change {
        val old = store.get(id) ?: return@change
        // A missing page or an unreadable source leaves everything as it was.
        val source = read(old.sourceFile ?: old.file) ?: return@change
        // A version 1 page is its own source, so its re-made page goes to a file of its own.
        val page = transform(old).let { if (it.file == it.sourceFile) it.copy(file = "${id}_page.jpg") else it }
        try {
            // Edge bands are trimmed only while the page keeps its first, detected quad.
            // setUserQuad raises quadVersion, so a user's crop is used exactly as set.
            val jpeg = imageProcessor.makePage(
                source, page.quad?.toQuad(), page.rotation, page.colorMode, trimEdges = page.quadVersion == 0
            )
            File(scanRootDir, page.file).writeBytes(jpeg.bytes)
            // The store changes only after the new file is written. If making the page throws, the
            // store keeps the old page.
            store.update(id) { page }
        } catch (e: Exception) {
            logger.e(TAG, "Cannot re-make page $id", e)
        }
    }

    /** Runs [block] on the store under the lock, then saves the metadata. */
    private suspend fun <T> change(block: () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The folder is created on every change in case it does not exist yet.
            scanRootDir.mkdirs()
            val result = block()
            val text = json.encodeToString(DocumentMetadataV2.serializer(), DocumentMetadataV2(pages = store.pages()))
            // The metadata is written to a temporary file and then renamed over the real one, so
            // the file is replaced whole instead of being written in place.
            val temp = File(scanRootDir, "$METADATA_FILE.tmp")
            temp.writeText(text)
            temp.renameTo(File(scanRootDir, METADATA_FILE))
            // Published after the metadata is written, for readers that take no lock.
            snapshot = store.pages()
            result
        }
    }

    private fun write(pageJpeg: Jpeg, sourceJpeg: Jpeg, metadata: PageMetadata?, colorMode: ColorMode?): PageV2 {
        // The id is p plus the UUID's 32 hex digits, so it contains only letters and digits.
        val id = "p" + UUID.randomUUID().toString().replace("-", "")
        File(scanRootDir, "$id.jpg").writeBytes(pageJpeg.bytes)
        File(scanRootDir, "${id}_source.jpg").writeBytes(sourceJpeg.bytes)
        return PageV2(
            id = id,
            file = "$id.jpg",
            sourceFile = "${id}_source.jpg",
            quad = metadata?.normalizedQuad?.toNormalizedQuad(),
            sourceWidth = metadata?.sourceSize?.width,
            sourceHeight = metadata?.sourceSize?.height,
            colorMode = colorMode,
        )
    }

    private fun deleteFiles(page: PageV2) {
        // Drops every cached thumbnail of the page, whatever its rotation, colour mode or crop.
        synchronized(thumbnails) { thumbnails.keys.removeAll { it.pageId == page.id } }
        File(scanRootDir, page.file).delete()
        page.sourceFile?.let { File(scanRootDir, it).delete() }
    }

    private fun read(file: String): Jpeg? = try {
        File(scanRootDir, file).takeIf { it.exists() }?.let { Jpeg(it.readBytes()) }
    } catch (e: Exception) {
        logger.e(TAG, "Cannot read $file", e)
        null
    }

    /** Reads the stored pages; a version 1 page file is also its own source. */
    private fun load(): List<PageV2> {
        val file = File(scanRootDir, METADATA_FILE)
        if (!file.exists()) return emptyList()
        return try {
            val text = file.readText()
            // A file with no version field counts as version 1.
            val version = json.parseToJsonElement(text).jsonObject["version"]?.jsonPrimitive?.int ?: 1
            if (version >= 2) {
                json.decodeFromString(DocumentMetadataV2.serializer(), text).pages
            } else {
                json.decodeFromString(DocumentMetadataV1.serializer(), text).pages.map {
                    // A version 1 page gets its id from its file name, with other characters
                    // turned into underscores. For example, scan-1.jpg gives scan_1. That file
                    // also serves as its source.
                    PageV2(id = it.file.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9_]"), "_"), file = it.file, sourceFile = it.file)
                }
            }
        } catch (e: Exception) {
            // Any read or parse error gives an empty scan; the files stay on disk.
            logger.e(TAG, "Cannot read the scan in $scanRootDir", e)
            emptyList()
        }
    }

    private fun PageV2.toScanPage() = ScanPage(
        id = id,
        metadata = quad?.let {
            // The source size is set only when both width and height are stored.
            PageMetadata(it.toQuad(), if (sourceWidth != null && sourceHeight != null) ImageSize(sourceWidth, sourceHeight) else null)
        },
        rotation = rotation,
        colorMode = colorMode,
        quadVersion = quadVersion,
    )

    private companion object {
        const val TAG = "ImageRepository"
        const val METADATA_FILE = "metadata.json"
        // Unknown keys are skipped when reading, and fields equal to their defaults are still
        // written.
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}

/**
 * These convert between the Quad and the stored NormalizedQuad one corner at a time, in the order
 * top-left, top-right, bottom-right, bottom-left.
 */
private fun Quad.toNormalizedQuad() =
    NormalizedQuad(topLeft.toPointD(), topRight.toPointD(), bottomRight.toPointD(), bottomLeft.toPointD())

private fun Point.toPointD() = PointD(x, y)

private fun NormalizedQuad.toQuad() =
    Quad(Point(topLeft.x, topLeft.y), Point(topRight.x, topRight.y), Point(bottomRight.x, bottomRight.y), Point(bottomLeft.x, bottomLeft.y))
