package org.ralteno.v2.ui.voice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Entry animation: snaps to 0, then animates to 1 over 200 ms.
internal suspend fun animateEntry(entry: Animatable<Float, AnimationVector1D>) {
    // Snapping first makes every call replay from 0, even after an earlier run finished.
    entry.snapTo(0f)
    entry.animateTo(1f, tween(200))
}
