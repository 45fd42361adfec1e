/*
 * Pairs camera intrinsics with a nullable subject distance.
 */
package org.privaza.imageprocessing

data class OpticalMeasures(
    val cameraIntrinsics: CameraIntrinsics,
    val subjectDistance: Float?,
)
