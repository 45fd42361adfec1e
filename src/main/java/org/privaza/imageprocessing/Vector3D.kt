/*
 * Basic 3-vector arithmetic. crossProduct follows the right-hand rule, so (1,0,0) x (0,1,0) =
 * (0,0,1), and norm is the Euclidean length, the square root of the vector's dot product with
 * itself.
 */
package org.privaza.imageprocessing

import kotlin.math.sqrt

data class Vector3D(val x: Double, val y: Double, val z: Double) {
    fun crossProduct(other: Vector3D) = Vector3D(
        y * other.z - z * other.y,
        z * other.x - x * other.z,
        x * other.y - y * other.x,
    )

    fun dotProduct(other: Vector3D) = x * other.x + y * other.y + z * other.z

    operator fun times(factor: Double) = Vector3D(x * factor, y * factor, z * factor)

    operator fun minus(other: Vector3D) = Vector3D(x - other.x, y - other.y, z - other.z)

    fun norm() = sqrt(dotProduct(this))
}
