/*
 * Serializable four-corner shape, corners ordered clockwise from top-left, each a PointD.
 */
package org.privaza.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NormalizedQuad(
    val topLeft: PointD,
    val topRight: PointD,
    val bottomRight: PointD,
    val bottomLeft: PointD
)
