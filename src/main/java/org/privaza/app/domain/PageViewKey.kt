/*
 * Value-equality key combining page id, rotation, optional color mode and quad version.
 */
package org.privaza.app.domain

import org.privaza.imageprocessing.ColorMode

data class PageViewKey(
    val pageId: String,
    val rotation: Rotation,
    val colorMode: ColorMode?,
    val quadVersion: Int
)
