package org.privaza.app.platform

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

private const val GALLERY_DIRECTORY = "方寸扫描"

private const val JPEG_MIME_TYPE = "image/jpeg"

internal fun galleryImageFilename(pageId: String): String {
    // Letters, digits and underscores only, so no path separators or dots; an empty id fails.
    require(pageId.matches(Regex("[A-Za-z0-9_]+"))) { "Unsafe gallery page id" }
    return "DocScan_$pageId.jpg"
}

// Identifies content by its byte length and SHA-256 digest.
@Throws(NoSuchAlgorithmException::class)
internal fun fingerprint(bytes: ByteArray): ContentFingerprint =
    ContentFingerprint(bytes.size.toLong(), MessageDigest.getInstance("SHA-256").digest(bytes))

// Moves the temporary file into place; both files must be in the same directory.
@Throws(IOException::class)
internal fun finalizeVerifiedGalleryFile(temporary: File, completed: File) {
    // Canonical paths resolve symlinks and relative parts before comparing.
    require(temporary.canonicalFile.parentFile == completed.canonicalFile.parentFile) {
        "Gallery transaction must stay in one directory"
    }
    // Without REPLACE_EXISTING this throws if completed exists, never overwriting it.
    Files.move(temporary.toPath(), completed.toPath())
}
