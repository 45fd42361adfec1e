package org.privaza.app.domain

import kotlinx.coroutines.Deferred
import org.privaza.imageprocessing.ColorMode

/**
 * A capture that is not stored yet: the straightened page and, once encoded, its source photo.
 */
class CapturedPage(
    val pageJpeg: Jpeg,
    val sourceJpeg: Deferred<Jpeg>,
    val metadata: PageMetadata?,
    val colorMode: ColorMode?,
)
