/*
 * Decodes a page's stored source JPEG into a bitmap and rotates it, returning null when no source
 * exists or decoding fails.
 */
package org.privaza.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import org.privaza.app.domain.Rotation
import org.privaza.app.domain.ScanPage

internal fun MainViewModel.rotatedBitmap(page: ScanPage, rotation: Rotation): Bitmap? {
    val sourceJpeg = imageRepository.source(page.id)?.bytes
        ?: return null
    val original = BitmapFactory.decodeByteArray(sourceJpeg, 0, sourceJpeg.size)
    // A decode failure or zero rotation returns the decoded result as is, with no rotated copy
    // made.
    if (original == null || rotation == Rotation.R0) return original
    val matrix = Matrix().apply { postRotate(rotation.degrees) }
    return Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
}
