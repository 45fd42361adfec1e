/*
 * Quarter turns in clockwise order. rotated steps one entry forward or back and wraps around, so
 * R270 clockwise gives R0 and R0 counterclockwise gives R270.
 */
package org.privaza.app.domain

import kotlinx.serialization.Serializable

/**
 * Clockwise quarter turns of a page.
 */
@Serializable
enum class Rotation(val degrees: Float) {
    R0(0f),
    R90(90f),
    R180(180f),
    R270(270f);

    fun rotated(clockwise: Boolean): Rotation =
        entries[(ordinal + if (clockwise) 1 else entries.size - 1) % entries.size]
}
