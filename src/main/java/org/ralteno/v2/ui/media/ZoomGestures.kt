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
import kotlin.math.max
import kotlin.math.min

/** Pinch zoom and pan gesture handling for a zoomable image. */
internal suspend fun AwaitPointerEventScope.zoomGestures(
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
        // At scale 1 a single finger does nothing here, leaving swipes for the pager. The last
        // lift has no finger down and no centroid, so it moves nothing.
        if (fingers > 1 || fingers == 1 && scale.floatValue > 1f) {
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

/**
 * Scales to [newScale] keeping the content point under [centroid] in place, then adds [pan]; the
 * offset is clamped to the content bounds.
 */
internal fun zoomTo(
    size: MutableState<IntSize>,
    offset: MutableState<Offset>,
    scale: MutableFloatState,
    painter: Painter,
    newScale: Float,
    centroid: Offset,
    pan: Offset = Offset.Zero,
) {
    // keep the focus point stable while scaling
    val center = Offset(size.value.width / 2f, size.value.height / 2f)
    val c = centroid - center
    val k = newScale / scale.floatValue
    // Keeps the content point under the focus fixed while scaling, then adds the pan. Example:
    // scale 1 to 2.5, offset 0, focus 100px right of centre gives offset 100 - 100 * 2.5 =
    // -150, before clamping.
    offset.value = clamp(size.value, painter, newScale, c - (c - offset.value) * k + pan)
    scale.floatValue = newScale
}

private fun clamp(size: IntSize, painter: Painter, newScale: Float, newOffset: Offset): Offset {
    // Before the first layout the size is zero, so the factor is 0 and the offset clamps to
    // zero.
    val cw = size.width.toFloat(); val ch = size.height.toFloat()
    val iw = painter.intrinsicSize.width; val ih = painter.intrinsicSize.height
    // Fit scale times zoom. Example: 1000x2000 view, 500x500 image: fit is min(2, 4) = 2, so
    // at zoom 2.5 the factor is 5 and the image is 2500 wide, giving maxX = (2500 - 1000) / 2
    // = 750 and maxY = 250.
    val content = min(cw / iw, ch / ih) * newScale
    val maxX = max(0f, (iw * content - cw) / 2f)
    val maxY = max(0f, (ih * content - ch) / 2f)
    return Offset(newOffset.x.coerceIn(-maxX, maxX), newOffset.y.coerceIn(-maxY, maxY))
}
