package org.privaza.app.data

import kotlinx.serialization.Serializable
import org.privaza.app.domain.Rotation
import org.privaza.imageprocessing.ColorMode

/**
 * A stored page: its JPEG [file], the [sourceFile] it is made from, and how it is made.
 */
@Serializable
data class PageV2(
    val id: String,
    val file: String,
    val sourceFile: String? = null,
    val quad: NormalizedQuad? = null,
    val sourceWidth: Double? = null,
    val sourceHeight: Double? = null,
    val rotation: Rotation = Rotation.R0,
    val colorMode: ColorMode? = null,
    val quadVersion: Int = 0,
)
