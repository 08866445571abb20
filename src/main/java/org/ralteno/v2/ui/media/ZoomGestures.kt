package org.ralteno.v2.ui.media

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize

/** Pinch zoom and pan gesture handling for a zoomable image. */
private suspend fun AwaitPointerEventScope.zoomGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    size: MutableState<IntSize>,
    painter: Painter,
) {
    // Starts even if the down was already consumed, so the gesture still runs alongside the pager.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val fingers = event.changes.count { it.pressed }
        // At scale 1 a single finger does nothing here, leaving swipes for the pager.
        if (fingers > 1 || scale.floatValue > 1f) {
            val before = offset.value
            zoomTo(
                size = size,
                offset = offset,
                scale = scale,
                painter = painter,
                newScale = (scale.floatValue * event.calculateZoom())
                    .coerceIn(1f, 5f),
                centroid = event.calculateCentroid(),
                pan = event.calculatePan(),
            )
            // A one-finger horizontal drag that can't move the image sideways is left for the pager.
            val panned =
                offset.value.x != before.x || event.calculatePan().x == 0f
            // Consuming the moved pointers keeps the pager from scrolling while zooming or
            // panning.
            if (fingers > 1 || panned) {
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        }
    } while (event.changes.any { it.pressed })
}
