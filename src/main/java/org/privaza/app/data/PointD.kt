/*
 * Serializable pair of double-precision x and y coordinates.
 */
package org.privaza.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PointD(val x: Double, val y: Double)
