/*
 * Lets the user move the four corners of a page's crop area over its source bitmap. Corners are
 * kept normalized (0 to 1); on entry they are mapped into the turned view with turned, edited
 * there, and mapped back with turnedBack when Apply is pressed. The two helpers must therefore
 * stay exact inverses for each rotation. The editable list lives in state remembered with quad and
 * rotation as keys, so a new quad or rotation from the caller throws away any drags not yet
 * applied.
 */
package org.privaza.app.ui.screens.crop

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.privaza.app.R
import org.privaza.app.domain.Rotation
import org.privaza.app.ui.Navigation
import org.privaza.app.ui.components.MainActionButton
import org.privaza.app.ui.components.MyScaffold
import org.privaza.imageprocessing.Point
import org.privaza.imageprocessing.Quad

/**
 * Shows the page's source turned by [rotation], with the page's [quad] (normalized, in the unturned
 * source) as four corners that follow a drag; apply hands the moved quad, in the same form.
 */
@Composable
fun CropScreen(
    source: Bitmap,
    quad: Quad,
    rotation: Rotation,
    navigation: Navigation,
    onApply: (Quad) -> Unit,
) {
    // Going back discards the drags, since only Apply calls onApply.
    BackHandler { navigation.back() }
    // The corners in display order (top-left, top-right, bottom-right, bottom-left of the quad).
    val corners = remember(quad, rotation) {
        // The list always holds exactly four points, because toQuad reads indices 0 to 3.
        mutableStateOf(quad.corners().map { it.turned(rotation) })
    }
    MyScaffold(
        navigation,
        null,
        {
            // Apply maps each displayed corner back in the same order, so index 0 becomes topLeft
            // of the new quad again.
            MainActionButton(
                { onApply(corners.value.map { it.turnedBack(rotation) }.toQuad()) },
                stringResource(R.string.apply),
                Icons.Default.Check
            )
        },
        { modifier ->
            Box(modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                val color = MaterialTheme.colorScheme.primary
                // The box takes the source's aspect ratio so the image fills it exactly, and a
                // normalized point times the box size lands on the same spot of the image; a 3000
                // × 4000 source gives 0.75.
                Box(Modifier.aspectRatio(source.width.toFloat() / source.height)) {
                    Image(source.asImageBitmap(), null, Modifier.fillMaxSize())
                    Canvas(
                        Modifier
                            .fillMaxSize()
                            .testTag("crop")
                            .pointerInput(Unit) {
                                // pointerInput(Unit) never restarts, but it reads corners.value at
                                // each event and so always sees the latest corners, including
                                // after a reset; draggedIndex keeps the corner picked at the start
                                // of the current drag.
                                var draggedIndex = 0
                                // The nearest corner in pixels is picked with no distance limit;
                                // on a 400 × 600 canvas, a drag starting at (10, 10) with the
                                // top-left corner at (0, 0) picks index 0.
                                detectDragGestures(
                                    onDragStart = { start ->
                                        val points = corners.value.map { it.at(size.width.toFloat(), size.height.toFloat()) }
                                        draggedIndex = points.indices.minBy { (points[it] - start).getDistance() }
                                    }
                                ) { change, amount ->
                                    change.consume()
                                    // A new list is assigned instead of changing the old one in
                                    // place, so the state sees a new value and the canvas redraws.
                                    corners.value = corners.value.toMutableList().also {
                                        val p = it[draggedIndex]
                                        // The pixel movement is divided by the canvas size to stay
                                        // normalized, then clamped to the image; moving 40 px
                                        // right on a 400 px wide canvas adds 0.1 to x.
                                        it[draggedIndex] = Point(
                                            (p.x + amount.x / size.width).coerceIn(0.0, 1.0),
                                            (p.y + amount.y / size.height).coerceIn(0.0, 1.0)
                                        )
                                    }
                                }
                            }
                    ) {
                        // Pixel positions are worked out from the normalized corners on every
                        // draw, so the outline follows any change in canvas size.
                        val points = corners.value.map { it.at(size.width, size.height) }
                        drawPath(
                            Path().apply {
                                // The outline runs through the corners in list order and close()
                                // joins the last one back to the first.
                                moveTo(points[0].x, points[0].y)
                                points.drop(1).forEach { lineTo(it.x, it.y) }
                                close()
                            },
                            color,
                            style = Stroke(3.dp.toPx())
                        )
                        // Each corner gets a filled 12 dp handle on top of the outline.
                        points.forEach { drawCircle(color, 12.dp.toPx(), it) }
                    }
                }
            }
        }
    )
}

/** Where a normalized point lies on a width x height canvas. */
private fun Point.at(width: Float, height: Float) = Offset(x.toFloat() * width, y.toFloat() * height)

/**
 * This order must match the indices toQuad reads.
 */
private fun Quad.corners() = listOf(topLeft, topRight, bottomRight, bottomLeft)

private fun List<Point>.toQuad() = Quad(this[0], this[1], this[2], this[3])

/** Where a normalized point of the source lies once the source is turned clockwise by [rotation]. */
private fun Point.turned(rotation: Rotation): Point = when (rotation) {
    // R90 example: the point (0.2, 0.1) of the source lies at (0.9, 0.2) once the source is
    // turned.
    Rotation.R0 -> this
    Rotation.R90 -> Point(1 - y, x)
    Rotation.R180 -> Point(1 - x, 1 - y)
    Rotation.R270 -> Point(y, 1 - x)
}

/**
 * The inverse of turned; R90 sends (0.9, 0.2) back to (0.2, 0.1), and R180 is its own inverse.
 */
private fun Point.turnedBack(rotation: Rotation): Point = when (rotation) {
    Rotation.R0 -> this
    Rotation.R90 -> Point(y, 1 - x)
    Rotation.R180 -> Point(1 - x, 1 - y)
    Rotation.R270 -> Point(1 - y, x)
}
