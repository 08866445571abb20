/*
 * Renders an audio clip player in Compose: a round play/pause button, a draggable seek line and a
 * minutes:seconds label, all driven by the shared AudioPlayback object. The composable compares
 * its path with AudioPlayback.path to decide whether it is the active clip, then polls the
 * playback position every 50 ms while playing. The position lives in local state, so seeks and the
 * label work even for an inactive clip. Drags only change a local fraction for display, and they
 * call seek once the gesture ends. When the composable leaves composition or its path changes, it
 * releases its clip.
 */
package org.ralteno.v2.ui.voice

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.delay
import org.ralteno.v2.Logx

val AudioOrange = Color(0xFFF68751)
/**
 * The unplayed part of the seek line, drawn at 27% alpha beneath the played part.
 */
private val TrackColor = AudioOrange.copy(alpha = 0.27f)

/** Player for the audio clip at [path]: a play/pause toggle, an interactive orange
 *  seek line and an orange `mm:ss` clock. Only the player whose clip is the active
 *  playback shows the running time. */
@Composable
fun AudioPlayer(path: String, durationMs: Long, modifier: Modifier = Modifier) {
    val active = AudioPlayback.path == path
    val isPlaying = active && AudioPlayback.playing
    // Keyed by path, so a new clip starts at 0 instead of keeping the previous clip's position.
    val position = remember(path) { mutableLongStateOf(0L) }
    // Holds the fraction under the finger during a drag and is null otherwise; while set, it
    // overrides both the drawn progress and the label.
    val dragFraction = remember { mutableStateOf<Float?>(null) }

    // Poll the progress for this bubble only while it is the one playing.
    LaunchedEffect(isPlaying) {
        // isPlaying is captured per effect run, so the loop only stops when a change of the key
        // cancels this coroutine; the last polled value stays as the paused position.
        while (isPlaying) {
            position.longValue = AudioPlayback.position()
            delay(50)
        }
    }

    // Reset the position once this clip is no longer the active one.
    LaunchedEffect(active) {
        if (!active) {
            position.longValue = 0L
        }
    }

    DisposableEffect(path) {
        // The path captured by this effect is released, so after a path change the old clip is the
        // one released.
        onDispose { AudioPlayback.release(path) }
    }

    // Prefer the player's reported duration while this clip is active.
    val metaMs = if (active) AudioPlayback.duration() else 0L
    val heldDurationMs = if (metaMs > 0L) metaMs else durationMs
    val progress = when {
        dragFraction.value != null -> dragFraction.value!!
        // For example, position 15000 with duration 60000 draws the thumb at 0.25.
        heldDurationMs > 0L -> (position.longValue.toFloat() / heldDurationMs).coerceIn(0f, 1f)
        else -> 0f
    }
    // The given duration shows while the clip is inactive and at zero; otherwise the
    // played or dragged time shows.
    val idleSlider = !active && position.longValue <= 0L
    val labelMs: Long = when {
        // For example, dragging to 0.5 of 60000 ms labels 00:30.
        dragFraction.value != null -> (heldDurationMs * dragFraction.value!!).toLong()
        idleSlider -> durationMs
        else -> position.longValue
    }

    // Eases the icon between play (0) and pause (1) over 300 ms and feeds drawPlayPause.
    val morph by animateFloatAsState(
        targetValue = if (isPlaying) 1f else 0f,
        animationSpec = tween(300),
        label = "playPause",
    )

    Row(
        modifier = modifier.width(210.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(53.dp)
                .clip(CircleShape)
                .clickable { AudioPlayback.toggle(path, position.longValue) },
        ) {
            Canvas(modifier = Modifier.size(53.dp)) {
                drawPlayPause(morph)
            }
        }
        Spacer(modifier = Modifier.width(6.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(top = 5.5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SeekLine(
                fraction = progress,
                onDrag = { dragFraction.value = it },
                onDragEnd = {
                    dragFraction.value?.let {
                        // A cancelled drag also ends up here, so it commits the last fraction like
                        // a normal release.
                        seek(heldDurationMs, active, path, position, it)
                    }
                    dragFraction.value = null
                },
                onTap = { seek(heldDurationMs, active, path, position, it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 2.dp, end = 10.dp),
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = formatDuration(labelMs),
                color = AudioOrange,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Sets the local position from a fraction of the duration, for example 0.2 of 90000 gives 18000.
 * The player is only told when this clip is active.
 */
private fun seek(durationMs: Long, active: Boolean, path: String, position: MutableLongState, fraction: Float) {
    position.longValue = (durationMs * fraction).toLong()
    if (active) AudioPlayback.seek(position.longValue)
    Logx.d("audio seek ${path} to=${position.longValue}")
}

/**
 * Returns a at t = 0 and b at t = 1.
 */
private fun lerp(t: Float, a: Float, b: Float): Float = a + (b - a) * t

/** Draws the orange button with an icon that morphs from play (t = 0) to pause (t = 1). */
private fun DrawScope.drawPlayPause(t: Float) {
    // The circle has a 20 dp radius inside the 53 dp canvas, and the icon's coordinates are all
    // fractions of this radius.
    val r = 20.dp.toPx()
    val cx = size.width / 2f
    val cy = size.height / 2f
    drawCircle(AudioOrange, r, Offset(cx, cy))

    val top = cy - r * 0.42f
    val bot = cy + r * 0.42f
    // This is a quarter of the icon height. It is the height of the play triangle's slanted edge
    // above top at x = mid, so at t = 0 the two halves join into one triangle with its apex at
    // (right, cy).
    val corner = (bot - top) / 4f
    val left = cx - r * 0.26f
    val right = cx + r * 0.47f
    val mid = (left + right) / 2f
    val w = r * 0.22f
    val gap = r * 0.12f

    // At t = 1 both inner corners reach top and bot, giving two full-height bars.
    val topL = top + (1 - t) * corner
    val botL = bot - (1 - t) * corner

    val icon = Path().apply {
        // The left piece goes from a trapezoid (left to mid) into the bar spanning cx - gap - w to
        // cx - gap.
        moveTo(lerp(t, left, cx - gap - w), top)
        lineTo(lerp(t, mid, cx - gap), topL)
        lineTo(lerp(t, mid, cx - gap), botL)
        lineTo(lerp(t, left, cx - gap - w), bot)
        close()
        // The right piece goes from the triangle tip, whose two points both sit at (right, cy),
        // into the bar spanning cx + gap to cx + gap + w.
        moveTo(lerp(t, mid, cx + gap), topL)
        lineTo(lerp(t, right, cx + gap + w), lerp(t, cy, top))
        lineTo(lerp(t, right, cx + gap + w), lerp(t, cy, bot))
        lineTo(lerp(t, mid, cx + gap), botL)
        close()
    }
    drawPath(icon, Color.White)
}

/**
 * Maps x onto the track between r and width - r and clamps it to 0..1. For example, with width 200
 * and r 16, x = 100 gives 84 / 168 = 0.5, and any x left of r gives 0.
 */
private fun androidx.compose.ui.input.pointer.PointerInputScope.seekFraction(r: Float, x: Float): Float =
    ((x - r) / (size.width - 2 * r)).coerceIn(0f, 1f)

/** A horizontally interactive orange seek line with a circular thumb. */
@Composable
private fun SeekLine(
    fraction: Float,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onTap: (Float) -> Unit,
    modifier: Modifier,
) {
    // The pointerInput blocks are keyed by Unit and never restart, so they read the callbacks
    // through these states. Otherwise they would keep the first composition's lambdas with a stale
    // duration and active flag.
    val onDragState = rememberUpdatedState(onDrag)
    val onDragEndState = rememberUpdatedState(onDragEnd)
    val onTapState = rememberUpdatedState(onTap)
    Canvas(
        modifier = modifier
            .height(24.dp)
            .pointerInput(Unit) {
                detectTapGestures {
                    val r = 6.dp.toPx()
                    onTapState.value(seekFraction(r, it.x))
                }
            }
            .pointerInput(Unit) {
                detectHorizontalDragGestures(
                    onDragStart = { down ->
                        val r = 6.dp.toPx()
                        onDragState.value(seekFraction(r, down.x))
                    },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        val r = 6.dp.toPx()
                        onDragState.value(seekFraction(r, change.position.x))
                    },
                    onDragEnd = { onDragEndState.value() },
                    onDragCancel = { onDragEndState.value() },
                )
            },
    ) {
        val r = 6.dp.toPx()
        val y = size.height / 2f
        // The track is inset by the thumb radius at both ends, so the thumb stays inside the
        // canvas at fraction 0 and 1.
        val x = r + (size.width - 2 * r) * fraction
        val strokeWidth = 2.dp.toPx()
        drawLine(TrackColor, Offset(r, y), Offset(size.width - r, y), strokeWidth, cap = StrokeCap.Round)
        drawLine(AudioOrange, Offset(r, y), Offset(x, y), strokeWidth, cap = StrokeCap.Round)
        drawCircle(AudioOrange, r, Offset(x, y))
    }
}

/**
 * Drops partial seconds and does not wrap minutes into hours. For example, 75500 gives 01:15 and
 * 3725000 gives 62:05.
 */
fun formatDuration(ms: Long): String =
    String.format(Locale.US, "%02d:%02d", ms / 1000 / 60, ms / 1000 % 60)
