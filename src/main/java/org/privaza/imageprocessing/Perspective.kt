package org.privaza.imageprocessing

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

fun cameraIntrinsics(
    focalLengthInMm: Float?,
    sensorWidthInMm: Float?,
): CameraIntrinsics? {
    return if (focalLengthInMm == null || sensorWidthInMm == null) null
    else CameraIntrinsics(focalLengthInMm, sensorWidthInMm)
}

/**
 * Ignores perspective and measures image pixels, so only the width to height ratio is meaningful.
 */
internal fun averageSides(quad: Quad): EstimatedDimensions.Ratio {
    val width = (norm(quad.topLeft, quad.topRight) +
            norm(quad.bottomLeft, quad.bottomRight)) / 2.0
    val height = (norm(quad.topLeft, quad.bottomLeft) +
            norm(quad.topRight, quad.bottomRight)) / 2.0
    return EstimatedDimensions.Ratio(width = width, height = height)
}

private fun Point.toHomogeneous() = Vector3D(x, y, 1.0)
/**
 * In homogeneous coordinates the cross product of two points is the line through them, and of two
 * lines their meeting point; z is zero when the lines are parallel.
 */
private fun lineThrough(a: Point, b: Point) = a.toHomogeneous().crossProduct(b.toHomogeneous())

fun estimateRealDimensions(
    quad: Quad,
    imageWidth: Int,
    imageHeight: Int,
    opticalMeasures: OpticalMeasures?,
): EstimatedDimensions {
    // Define both vanishing points V1 and V2
    val vanishingPoint1 = lineThrough(quad.topLeft, quad.topRight)
        .crossProduct(lineThrough(quad.bottomLeft, quad.bottomRight))
    val vanishingPoint2 = lineThrough(quad.topLeft, quad.bottomLeft)
        .crossProduct(lineThrough(quad.topRight, quad.bottomRight))

    if (abs(vanishingPoint1.z) < 1e-6 || abs(vanishingPoint2.z) < 1e-6) {
        // Vanishing points at infinity, fallback to average sides guess
        return averageSides(quad)
    }

    // The principal point is taken as the image centre; vanishing points are made relative to it.
    val cx = imageWidth / 2.0
    val cy = imageHeight / 2.0

    val vp1 = Point(
        vanishingPoint1.x / vanishingPoint1.z - cx,
        vanishingPoint1.y / vanishingPoint1.z - cy,
    )
    val vp2 = Point(
        vanishingPoint2.x / vanishingPoint2.z - cx,
        vanishingPoint2.y / vanishingPoint2.z - cy,
    )

    val focalLengthInPixels: Double
    if (opticalMeasures != null) {
        val imageMax = max(imageWidth, imageHeight)
        focalLengthInPixels = opticalMeasures.cameraIntrinsics.focalLengthInPixels(imageMax).toDouble()
    } else {
        // Vanishing points are orthogonal, which means that their dot product is null.
        // So we have:
        //   (vp1x * vp2x) + (vp1y * vp2y) + f^2 = 0
        val fSquaredEstimate = -(vp1.x * vp2.x + vp1.y * vp2.y)
        if (fSquaredEstimate <= 0.0) {
            // Can't estimate focal length, fallback to average sides
            return averageSides(quad)
        }
        focalLengthInPixels = sqrt(fSquaredEstimate)
    }
    // Example: for a 4000 by 3000 image, any focal length above 4800 pixels is rejected.
    if (focalLengthInPixels > max(imageWidth, imageHeight) * 1.2) {
        // Focal length likely corrupted by noise, fallback to average sides
        return averageSides(quad)
    }

    // Now compute real world object corners as intersections of the camera rays
    // with the paper plane.
    // normal is the normal vector of the paper plane, derived from the directions
    // towards both vanishing points (at z = f)
    val normal = Vector3D(vp1.x, vp1.y, focalLengthInPixels)
        .crossProduct(Vector3D(vp2.x, vp2.y, focalLengthInPixels)).let { it.times(1 / it.norm()) }

    // Back-projects an image point to its camera ray, scaled so z is 1.
    fun ray(point: Point) = Vector3D(
        (point.x - cx) / focalLengthInPixels,
        (point.y - cy) / focalLengthInPixels,
        1.0
    )

    val subjectDistance = opticalMeasures?.subjectDistance?.toDouble()?.let { subjectDistance ->
        // The paper may not face the camera, so we can't use the subject distance directly.
        // Project the normalized camera-to-center ray onto the plane normal:
        // cos(θ) = |normal · center_ray / norm(center_ray)|
        val quadCenterX = (quad.topLeft.x + quad.topRight.x + quad.bottomLeft.x + quad.bottomRight.x) / 4.0
        val quadCenterY = (quad.topLeft.y + quad.topRight.y + quad.bottomLeft.y + quad.bottomRight.y) / 4.0
        val center3D = ray(Point(quadCenterX, quadCenterY))
        val cosTheta = abs(center3D.times(1 / center3D.norm()).dotProduct(normal))
        if (cosTheta < 0.1) {
            // Sheet is perpendicular to the camera rays, fall back to ratio
            null
        } else {
            subjectDistance * cosTheta
        }
    }

    // out3D(point).dotProduct(normal) == (subjectDistance ?: 1.0)
    fun out3D(point: Point): Vector3D {
        val r = ray(point)
        return r.times((subjectDistance ?: 1.0) / normal.dotProduct(r))
    }

    val topLeft = out3D(quad.topLeft)
    val topRight = out3D(quad.topRight)
    val bottomRight = out3D(quad.bottomRight)
    val bottomLeft = out3D(quad.bottomLeft)

    val width = ((topRight - topLeft).norm() + (bottomRight - bottomLeft).norm()) / 2.0
    val height = ((bottomLeft - topLeft).norm() + (bottomRight - topRight).norm()) / 2.0

    // Without a usable distance the plane sits at 1, so the corners have arbitrary scale and only
    // their proportion holds.
    val isPhysical = opticalMeasures != null && subjectDistance != null

    return if (isPhysical) EstimatedDimensions.Physical(widthMm = width, heightMm = height)
    else EstimatedDimensions.Ratio(width = width, height = height)
}
