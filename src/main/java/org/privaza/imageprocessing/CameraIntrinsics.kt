package org.privaza.imageprocessing

/**
 * Physical camera info needed to convert a focal length in mm
 * to a focal length in pixels for a given image size.
 */
data class CameraIntrinsics(
    val focalLength: Float,     // in mm
    val sensorWidth: Float      // in mm
) {
    /**
     * Converts millimetres to pixels by proportion, e.g. (4 / 6.4) * 4000 = 2500 px.
     */
    fun focalLengthInPixels(imageWidthInPixels: Int): Float {
        return (focalLength / sensorWidth) * imageWidthInPixels
    }
}
