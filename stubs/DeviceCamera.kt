// Stands in for the device camera: a photo is the JPEG file whose path the system property
// privaza.camera.image names.
package org.privaza.app.platform

import java.io.File

object DeviceCamera {
    const val IMAGE_PROPERTY = "privaza.camera.image"

    /** Takes a picture: the file's JPEG bytes, or null when no image is set. */
    fun takePicture(): ByteArray? =
        System.getProperty(IMAGE_PROPERTY)?.let { File(it) }?.takeIf { it.isFile }?.readBytes()
}
