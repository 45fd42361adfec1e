package org.privaza.app.domain

import android.graphics.Bitmap
import android.graphics.BitmapFactory

class Jpeg(val bytes: ByteArray) {
    fun toBitmap(): Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}

/**
 * Reads a page's JPEG only when an export needs it.
 */
fun interface JpegProvider {
    suspend fun get(): Jpeg
}
