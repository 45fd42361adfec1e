package org.privaza.app.domain

import org.privaza.imageprocessing.ColorMode
import org.privaza.imageprocessing.ImageSize
import org.privaza.imageprocessing.OpticalMeasures
import org.privaza.imageprocessing.Quad

/**
 * Where the page lies in its source image: [normalizedQuad] in 0..1 of [sourceSize].
 */
data class PageMetadata(
    val normalizedQuad: Quad,
    val sourceSize: ImageSize?,
    val opticalMeasures: OpticalMeasures? = null,
)

/**
 * A stored page. [rotation] is the user's turn of the page; [quadVersion] counts crop changes.
 */
data class ScanPage(
    val id: String,
    val metadata: PageMetadata?,
    val rotation: Rotation = Rotation.R0,
    val colorMode: ColorMode? = null,
    val quadVersion: Int = 0,
) {
    fun key(): PageViewKey = PageViewKey(id, rotation, colorMode, quadVersion)

    fun totalRotation(): Rotation = rotation
}
