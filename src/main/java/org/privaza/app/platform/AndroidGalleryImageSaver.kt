/*
 * Writes a JPEG page into a fixed folder under the shared Pictures directory. On Android Q and
 * newer it uses a MediaStore path; on older releases it writes a file directly. On the MediaStore
 * path, an existing row with the same display name and relative path is reused, resumed or
 * replaced by a new pending row. A new or resumed row is written, checked by SHA-256 and only then
 * published. On the legacy path, bytes go to a synced, uniquely named hidden temporary file, are
 * checked and passed to finalizeVerifiedGalleryFile, and the final file is scanned to obtain its
 * URI.
 */
package org.privaza.app.platform

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Arrays
import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.privaza.app.domain.Jpeg

internal class AndroidGalleryImageSaver(private val context: Context) : GalleryImageSaver {
    /**
     * Saves [jpeg] under Pictures/方寸扫描/ with a filename derived from [pageId].
     * @return the saved [Uri]
     */
    override suspend fun save(pageId: String, jpeg: Jpeg): Uri = withContext(Dispatchers.IO) {
        // The name is computed from pageId alone, so saving the same page again finds the earlier
        // entry instead of adding a second one.
        val displayName = galleryImageFilename(pageId)
        // Q is the first release with the RELATIVE_PATH, IS_PENDING and OWNER_PACKAGE_NAME columns
        // used on the MediaStore path; older devices take the file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveViaPendingMediaStore(displayName, jpeg.bytes)
        } else {
            saveViaLegacyPictures(displayName, jpeg.bytes)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun saveViaPendingMediaStore(displayName: String, bytes: ByteArray): Uri {
        val resolver = context.contentResolver
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val relativePath = Environment.DIRECTORY_PICTURES + "/方寸扫描/"
        val existing = findExistingImage(collection, displayName, relativePath)
        if (existing != null) {
            // A published entry is returned as is only when its content matches the bytes; a
            // mismatch makes verifyContent throw instead of overwriting it.
            if (!existing.isPending) {
                verifyContent(existing.uri, bytes)
                return existing.uri
            }
            // A pending entry left by an earlier attempt of this app is rewritten and published
            require(existing.ownerPackage == context.packageName) {
                "Refusing to resume a pending gallery image owned by another app"
            }
            // A null stream from the resolver is turned into an IOException so the caller never
            // gets a URI for unwritten content.
            resolver.openOutputStream(existing.uri, "w")?.use {
                it.write(bytes)
                it.flush()
            } ?: throw IOException("Unable to resume pending gallery image")
            verifyContent(existing.uri, bytes)
            publishPendingImage(existing.uri)
            return existing.uri
        }

        // IS_PENDING set to 1 keeps the row hidden from other apps until publishPendingImage
        // clears it after verification.
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
            put(MediaStore.Images.Media.IS_PENDING, 1)
            put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        }
        val uri = resolver.insert(collection, values)
            ?: throw IOException("Unable to create pending gallery image")
        return try {
            resolver.openOutputStream(uri, "w")?.use {
                it.write(bytes)
                it.flush()
            } ?: throw IOException("Unable to open pending gallery image")
            verifyContent(uri, bytes)
            publishPendingImage(uri)
            uri
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun findExistingImage(collection: Uri, displayName: String, relativePath: String): ExistingGalleryImage? {
        val resolver = context.contentResolver
        resolver.query(
            collection,
            arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.IS_PENDING,
                MediaStore.Images.Media.OWNER_PACKAGE_NAME
            ),
            "${MediaStore.Images.Media.DISPLAY_NAME}=? AND ${MediaStore.Images.Media.RELATIVE_PATH}=?",
            arrayOf(displayName, relativePath),
            null
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            return ExistingGalleryImage(
                uri = ContentUris.withAppendedId(collection, cursor.getLong(0)),
                isPending = cursor.getInt(1) != 0,
                ownerPackage = cursor.getString(2)
            )
        }
        return null
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun publishPendingImage(uri: Uri) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.IS_PENDING, 0)
        }
        // An update count other than 1 means the row was not published, for example because it was
        // removed after verification.
        if (context.contentResolver.update(uri, values, null, null) != 1) {
            throw IOException("Unable to publish verified gallery image")
        }
    }

    @Suppress("DEPRECATION")
    private suspend fun saveViaLegacyPictures(displayName: String, bytes: ByteArray): Uri {
        // Without scoped storage, writing into the public Pictures directory needs this runtime
        // permission, so its absence fails early.
        if (
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) throw SecurityException("Gallery write permission is required on Android 8 and 9")

        val canonicalPicturesDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .canonicalFile
        val directory = File(canonicalPicturesDirectory, "方寸扫描")
        if (!directory.exists() && !directory.mkdirs()) throw IOException("Unable to create gallery directory")
        // The folder must sit directly under the resolved Pictures directory, be a directory and
        // not be a symlink, so writes cannot be redirected elsewhere.
        require(directory.canonicalFile.parentFile == canonicalPicturesDirectory && directory.isDirectory && !Files.isSymbolicLink(directory.toPath())) { "Gallery directory escaped Pictures" }
        val target = File(directory, displayName)
        // Rejects a display name containing separators or parent references that would resolve
        // outside the folder.
        require(target.canonicalFile.parentFile == directory.canonicalFile) { "Gallery image escaped its directory" }
        // An existing file is kept only if its bytes match; otherwise verifyFile throws.
        if (target.exists()) {
            verifyFile(target, bytes)
            return scanCompletedImage(target)
        }

        // A leading dot and a random UUID give each attempt its own hidden temporary name, and the
        // check below rejects one that already exists.
        val temporary = File(directory, ".$displayName.pending-${UUID.randomUUID()}")
        require(temporary.canonicalFile.parentFile == directory.canonicalFile && !temporary.exists()) {
            "Invalid gallery transaction file"
        }
        try {
            temporary.outputStream().use {
                it.write(bytes)
                it.flush()
                // Syncing forces the bytes to storage before they are checked and finalized.
                it.fd.sync()
            }
            verifyFile(temporary, bytes)
            finalizeVerifiedGalleryFile(temporary, target)
        } finally {
            // The temporary file is removed whether finalization succeeded or threw;
            // deleteIfExists also tolerates it being gone already.
            Files.deleteIfExists(temporary.toPath())
        }
        return scanCompletedImage(target)
    }

    /**
     * Turns the scanner callback into a suspend result: it resumes with the scanned URI or fails
     * with IOException on null, and it skips resuming once the coroutine is no longer active.
     */
    private suspend fun scanCompletedImage(file: File): Uri = suspendCancellableCoroutine { continuation ->
        MediaScannerConnection.scanFile(
            context,
            arrayOf(file.absolutePath),
            arrayOf("image/jpeg")
        ) { _, scannedUri ->
            if (continuation.isActive) {
                scannedUri?.let(continuation::resume)
                    ?: continuation.resumeWithException(IOException("Gallery scan did not return an image URI"))
            }
        }
    }

    /**
     * Streams the saved content through SHA-256 while counting bytes, so a 2,000,000-byte JPEG is
     * read in about 245 chunks of DEFAULT_BUFFER_SIZE (8192) rather than loaded whole; the size
     * and hash are then compared with the fingerprint of expected.
     */
    private fun verifyContent(uri: Uri, expected: ByteArray) {
        val actual = context.contentResolver.openInputStream(uri)?.use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var size = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
                size += read
            }
            ContentFingerprint(size, digest.digest())
        } ?: throw IOException("Saved gallery image cannot be reopened")
        require(actual == fingerprint(expected)) { "Saved gallery image verification failed" }
    }

    /**
     * Rejects anything that is not a regular file or is a symlink, then requires both the file
     * length and its SHA-256 to match expected; either mismatch throws IllegalArgumentException.
     */
    private fun verifyFile(file: File, expected: ByteArray) {
        require(file.isFile && !Files.isSymbolicLink(file.toPath())) {
            "Saved gallery image is missing or unsafe"
        }
        val digest = MessageDigest.getInstance("SHA-256")
        val actualHash = file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            digest.digest()
        }
        require(
            file.length() == expected.size.toLong() &&
                Arrays.equals(actualHash, fingerprint(expected).hash)
        ) {
            "Saved gallery image verification failed"
        }
    }
}
