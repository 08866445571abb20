package org.ralteno.v2.ui.editor

import androidx.compose.ui.geometry.Offset

/** One pen stroke; [width] and [points] are in base-bitmap pixels, [colorPos] is a palette position. */
data class Stroke(val pen: Pen, val colorPos: Float, val width: Float, val points: List<Offset>)
