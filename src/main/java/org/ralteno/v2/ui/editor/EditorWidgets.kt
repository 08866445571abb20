/*
 * Small controls for the image editor: a round tool button, a colour bar over the palette and a
 * three-step pen width picker. Each is stateless: the caller passes the current value and gets the
 * new one through a callback. ColorBar maps a touch to a 0..1 palette position, and colorAt of
 * that position fills the knob.
 */
package org.ralteno.v2.ui.editor

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.ralteno.v2.ui.theme.Accent

/** A round 44dp tool button; the selected tool is tinted with the accent, a disabled one dimmed. */
@Composable
fun ToolButton(
    @DrawableRes icon: Int,
    label: String,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (selected) Color.White.copy(alpha = 0.2f) else Color.Transparent)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Selected wins over enabled: a selected tool is accent-tinted even when disabled;
        // otherwise it is white, at 40% alpha when disabled.
        Icon(
            painterResource(icon), label, Modifier.size(26.dp),
            tint = if (selected) Accent else Color.White.copy(alpha = if (enabled) 1f else 0.4f),
        )
    }
}

/** The palette as a gradient line; a tap or a drag picks the position (0..1) under the finger. */
@Composable
fun ColorBar(pos: Float, onChange: (Float) -> Unit, modifier: Modifier = Modifier) {
    // pointerInput(Unit) never restarts its detectors, so they read the latest onChange through
    // this state instead of the first lambda they captured.
    val change by rememberUpdatedState(onChange)
    // Tap and drag both map x to x / width clamped to 0..1: on a 200px bar a touch at x = 50 gives
    // 0.25 and a drag out to x = 250 gives 1.0.
    Canvas(
        modifier
            .height(32.dp)
            .pointerInput(Unit) { detectTapGestures { change((it.x / size.width).coerceIn(0f, 1f)) } }
            .pointerInput(Unit) {
                detectHorizontalDragGestures { c, _ -> change((c.position.x / size.width).coerceIn(0f, 1f)) }
            },
    ) {
        val y = size.height / 2f
        val x = pos * size.width
        drawLine(Brush.horizontalGradient(paletteColors), Offset(0f, y), Offset(size.width, y), 8.dp.toPx(), StrokeCap.Round)
        // The white 11dp circle under the 9dp colour circle leaves a 2dp white ring around the
        // knob.
        drawCircle(Color.White, 11.dp.toPx(), Offset(x, y))
        drawCircle(Color(colorAt(pos)), 9.dp.toPx(), Offset(x, y))
    }
}

/** Three dots for the pen width levels 0..2; the chosen one is drawn solid. */
@Composable
fun WidthPicker(level: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The index is the level and the value its dot size in dp: level 1 is a 10dp dot in a 36dp
        // touch circle. A level outside 0..2 leaves every dot dimmed.
        listOf(6, 10, 16).forEachIndexed { i, dot ->
            Box(
                Modifier.size(36.dp).clip(CircleShape).clickable { onChange(i) },
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.size(dot.dp).background(Color.White.copy(alpha = if (i == level) 1f else 0.4f), CircleShape))
            }
        }
    }
}
