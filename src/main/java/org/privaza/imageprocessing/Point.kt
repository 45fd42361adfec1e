/*
 * Holds a 2D point and converts it to OpenCV's own Point.
 */
package org.privaza.imageprocessing

data class Point(val x: Double, val y: Double)

fun Point.toCv(): org.opencv.core.Point = org.opencv.core.Point(x, y)
