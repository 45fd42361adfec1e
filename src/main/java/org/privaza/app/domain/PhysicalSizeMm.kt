/*
 * Physical width and height in millimetres, both required to be positive.
 */
package org.privaza.app.domain

data class PhysicalSizeMm(val width: Double, val height: Double) {
    init {
        require(width > 0.0 && height > 0.0) { "Physical dimensions must be positive" }
    }
}
