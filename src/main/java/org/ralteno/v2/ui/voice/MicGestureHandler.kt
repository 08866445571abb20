package org.ralteno.v2.ui.voice

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlin.math.min

// Hold-to-talk gesture: press starts the rec; drag left cancels, drag up locks.
// Once no longer Holding, drag/release no longer matter.
internal class MicGestureHandler(
    private val recorder: VoiceRecorder,
    private val cancelPx: Float,
    private val lockPx: Float,
    private val canRecord: State<Boolean>,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            // permitted() is only reached when the other checks pass; returning before consume
            // leaves the press for others.
            if (!canRecord.value || recorder.phase != Phase.Idle || recorder.review != null || !permitted(context, launcher)) return@awaitEachGesture
            // Consume the press so nothing beneath can also react.
            down.consume()
            // Recording failed to start — don't enter the hold state.
            if (!recorder.start()) return@awaitEachGesture
            while (recorder.phase == Phase.Holding) {
                val event = awaitPointerEvent()
                // Pointer gone from the event: leave the loop, and the check after it stops the
                // recording.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (recorder.phase != Phase.Holding) break          // no longer holding — let go
                if (!change.pressed) {                              // released mid-hold
                    recorder.stop()
                    break
                }
                change.consume()
                // Lock the drag axis: dragging up locks, dragging left cancels, no diagonal mix.
                val delta = change.position - down.position
                // Example: delta (-30, -10) gives drag (-30, 0); delta (20, 5) gives (0, 0), as
                // right and down clamp to zero.
                recorder.drag =
                    if (abs(delta.x) > abs(delta.y)) Offset(min(0f, delta.x), 0f)
                    else Offset(0f, min(0f, delta.y))
                // Thresholds test the raw delta, not drag; cancel wins when both are past.
                if (delta.x < -cancelPx) recorder.cancel()            // dragged left  -> cancel
                else if (delta.y < -lockPx) recorder.lock()        // dragged up    -> pinned
            }
            if (recorder.phase == Phase.Holding) recorder.stop()
        }
    }
}
