/*
 * Holds an image's width and height as doubles for geometry maths.
 */
package org.privaza.imageprocessing

data class ImageSize(val width: Double, val height: Double)
