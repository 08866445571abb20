/*
 * Turns horizontal drags on a message bubble into an offset clamped between 0 and max, snapped
 * through the given scope on each move. Crossing trigger gives one haptic tick per gesture,
 * releasing at or past trigger calls onReply, and release or cancel animates back to 0 over 150
 * ms.
 */
package org.ralteno.v2.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.ralteno.v2.core.Message

/**
 * Horizontal swipe to reply: dragging past [trigger] gives one haptic tick, releasing there calls
 * [BubbleActions.onReply]; the bubble then animates back to its resting position.
 */
internal class MessageItemDragHandler(
    private val offset: Animatable<Float, AnimationVector1D>,
    private val trigger: Float,
    private val actions: BubbleActions,
    private val message: Message,
    private val scope: CoroutineScope,
    private val max: Float,
    private val haptic: HapticFeedback,
) {

    /**
     * As a PointerInputScope extension it must run inside pointer input, suspending while gestures
     * are detected.
     */
    suspend fun PointerInputScope.invoke() {
        // Reset on each drag start, so one gesture ticks at most once even when re-crossing
        // trigger.
        var fired = false
        // With max 120 and trigger 80, offset 70 plus delta 20 snaps to 90 and ticks, while
        // leftward drags at 0 stay unconsumed.
        detectHorizontalDragGestures(
            onDragStart = { fired = false },
            onHorizontalDrag = { change, delta ->
                val next = (offset.value + delta).coerceIn(0f, max)
                if (next != offset.value) change.consume()
                if (!fired && next >= trigger) {
                    fired = true
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
                scope.launch { offset.snapTo(next) }
            },
            onDragEnd = {
                if (offset.value >= trigger) actions.onReply(message)
                scope.launch { offset.animateTo(0f, tween(150)) }
            },
            onDragCancel = { scope.launch { offset.animateTo(0f, tween(150)) } },
        )
    }
}
