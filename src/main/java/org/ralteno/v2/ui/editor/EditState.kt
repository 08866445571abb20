package org.ralteno.v2.ui.editor

import androidx.compose.ui.geometry.Rect

/** The accumulating edit state. */
data class EditState(
    val rotation: Int,
    val flipped: Boolean,
    val crop: Rect,
    val strokes: List<Stroke>,
    val overlays: List<Overlay>,
)
