/*
 * Renders the editor's picture in a Compose Canvas and turns touches into edits on an
 * EditorController. One matrix from display maps refined-pixel space to the view. Drawing
 * concatenates that matrix, and the gesture handlers map touches through it or its inverse. Each
 * gesture is routed by the current tool: pen tools grow a live stroke that is pushed on lift, crop
 * drags reshape the crop between begin and end, and other tools select, transform or open
 * overlays. The viewScale written during draw turns screen sizes into texture sizes for strokes
 * and outlines.
 */
package org.ralteno.v2.ui.editor

import android.graphics.Matrix
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min

/**
 * The draw-time transform: refined pixels → view (orientation, crop, fit), used both to paint the
 * picture and to unpack touches.
 */
fun EditorController.display(w: Float, h: Float, pad: Float): Matrix {
  val m = orientation(state, scene.width, scene.height)
  // In crop mode the whole scene is framed so the crop can be dragged outward; otherwise only the
  // crop area fills the view.
  val src =
    if (tool == Tool.Crop) {
      RectF(0f, 0f, scene.width, scene.height)
    } else state.crop.toRectF()
  // After mapping, src holds the oriented bounds, so the fit below uses the width and height as
  // seen on screen.
  m.mapRect(src)
  val vw = w - 2f * pad
  val vh = h - 2f * pad
  // Uniform fit scale, e.g. a 1080x1920 view with no padding and 4000x3000 bounds gives min(0.27,
  // 0.64) = 0.27.
  val s = min(vw / src.width(), vh / src.height())

  // Moves the bounds' corner to the origin, scales, then centres inside the padded area; with the
  // numbers above the picture is 1080x810 and sits 555 px down.
  m.postTranslate(-src.left, -src.top)
  m.postScale(s, s)
  m.postTranslate((vw - src.width() * s) / 2f + pad, (vh - src.height() * s) / 2f + pad)

  return m
}

/** The v2 editor canvas — crop framing plus the Draw-side Canvas/UI gestures. */
@Composable
fun EditorCanvas(c: EditorController, modifier: Modifier = Modifier) {
  val density = LocalDensity.current
  val cropPad = with(density) { 28.dp.toPx() }
  val textPx = with(density) { 36.dp.toPx() }

  Canvas(
    modifier =
      modifier
        .fillMaxSize()
        .clipToBounds()
        .then(if (c.tool == Tool.None) Modifier else Modifier.systemGestureExclusion())
        .pointerInput(c) { gestures(c, cropPad, textPx) },
  ) {
    val padding = if (c.tool == Tool.Crop) cropPad else 0f
    val d = c.display(size.width, size.height, padding)
    // Gesture handlers read this value, so they use the scale from the most recent frame.
    c.viewScale = d.mapRadius(1f) // texture px → screen px, for live sizes/handles
    val s = c.state
    val editing = c.editing
    // The overlay being edited is left out of the drawn state, so it is not painted while its
    // editor is open.
    val shown = editing?.id?.let { id -> s.copy(overlays = s.overlays.filter { it.id != id }) } ?: s
    // Selection is only shown for the None and Text tools.
    val selected = if (c.tool == Tool.None || c.tool == Tool.Text) c.selected else null
    drawContext.canvas.nativeCanvas.let { canvas ->
      canvas.save()
      canvas.concat(d)
      // In crop mode nothing is clipped, so the scene outside the crop stays visible under the
      // dimming.
      if (c.tool != Tool.Crop) canvas.clipRect(s.crop.toRectF()) // trim everything outside the crop
      c.scene.draw(
        canvas,
        shown,
        c.live,
        selected,
        2.dp.toPx() / c.viewScale,
      )
      canvas.restore()
    }

    if (c.tool == Tool.Crop) {
      // The frame is drawn after restore, in view pixels, so the crop is mapped through the
      // display matrix here.
      val frame = s.crop.toRectF().also(d::mapRect)
      drawCropFrame(frame)
    }
  }
}

private fun DrawScope.drawCropFrame(r: RectF) {
  val dim = Color.Black.copy(alpha = 0.6f)
  // The left and right bands span only the frame's height, so the corner regions are darkened
  // once.
  drawRect(dim, Offset.Zero, Size(size.width, r.top)) // top
  drawRect(dim, Offset(0f, r.bottom), Size(size.width, size.height - r.bottom)) // bottom
  drawRect(dim, Offset(0f, r.top), Size(r.left, r.height())) // left
  drawRect(dim, Offset(r.right, r.top), Size(size.width - r.right, r.height())) // right

  val grid = Color.White.copy(alpha = 0.35f)
  // Two lines each way mark the thirds of the frame.
  for (i in 1..2) {
    val x = r.left + r.width() * i / 3
    val y = r.top + r.height() * i / 3
    drawLine(grid, Offset(x, r.top), Offset(x, r.bottom), strokeWidth = 1.dp.toPx())
    drawLine(grid, Offset(r.left, y), Offset(r.right, y), strokeWidth = 1.dp.toPx())
  }

  drawRect(
    Color.White,
    Offset(r.left, r.top),
    Size(r.width(), r.height()),
    style = androidx.compose.ui.graphics.drawscope.Stroke(1.5.dp.toPx()),
  )

  val len = 22.dp.toPx()
  val t = 4.dp.toPx()
  val o = t / 2 // push each handle out of the picture so the arm covers the edge
  // Each entry is a corner point and the direction its two arms point, always back over the frame.
  listOf(
    Triple(r.left - o, r.top - o, 1f to 1f),
    Triple(r.right + o, r.top - o, -1f to 1f),
    Triple(r.left - o, r.bottom + o, 1f to -1f),
    Triple(r.right + o, r.bottom + o, -1f to -1f),
  )
    .forEach { (x, y, dir) ->
      val (dx, dy) = dir
      drawLine(Color.White, Offset(x, y), Offset(x + dx * len, y), strokeWidth = t, cap = StrokeCap.Square)
      drawLine(Color.White, Offset(x, y), Offset(x, y + dy * len), strokeWidth = t, cap = StrokeCap.Square)
    }
}

/**
 * Passes every change of the pressed pointer to onMove, including the release itself, then
 * consumes it; returns on lift or when the pointer is missing from an event.
 */
suspend fun AwaitPointerEventScope.track(down: PointerInputChange, onMove: (PointerInputChange) -> Unit) {
  var event = awaitPointerEvent()
  while (true) {
    val change = event.changes.firstOrNull { it.id == down.id } ?: return // vanished mid-gesture
    onMove(change)
    change.consume()
    if (!change.pressed) return
    event = awaitPointerEvent()
  }
}

private suspend fun PointerInputScope.gestures(c: EditorController, cropPad: Float, textPx: Float) {
  awaitEachGesture {
    val down = awaitFirstDown()
    val pad = if (c.tool == Tool.Crop) cropPad else 0f
    // Built with the same padding as the draw pass, so touches are mapped through the transform
    // that is on screen.
    val d = c.display(size.width.toFloat(), size.height.toFloat(), pad)
    when (c.tool) {
      Tool.Marker, Tool.Highlighter, Tool.Blur -> drawGesture(c, down, d)
      Tool.Crop -> cropGesture(c, down, d)
      else -> overlayGesture(c, down, d, textPx) // every other tool: select, transform, text
    }
  }
}

/** Stroke widths in dp per pen, indexed by the controller's width level. */
private val penWidths =
  mapOf(
    Pen.Marker to listOf(4, 8, 16),
    Pen.Highlighter to listOf(14, 24, 40),
    Pen.Blur to listOf(16, 32, 56),
  )

@OptIn(ExperimentalComposeUiApi::class)
private suspend fun AwaitPointerEventScope.drawGesture(c: EditorController, down: PointerInputChange, d: Matrix) {
  val inv = d.inverted()
  val pen = when (c.tool) { Tool.Marker -> Pen.Marker; Tool.Highlighter -> Pen.Highlighter; else -> Pen.Blur }
  // widthLevel indexes a three-entry list; e.g. Marker level 1 is 8 dp, about 22 px at density
  // 2.75, which at viewScale 0.27 becomes about 81 texture px.
  val width = penWidths.getValue(pen)[c.widthLevel].dp.toPx() / c.viewScale // a screen width, in texture space
  val points = mutableListOf(inv.map(down.position))
  down.consume()
  // The live stroke is set on down, so a tap with no motion still shows a dot.
  c.live = Stroke(pen, c.colorPos, width, points.toList())
  track(down) { change ->
    for (h in change.historical) points.add(inv.map(h.position))
    points.add(inv.map(change.position))
    c.live = Stroke(pen, c.colorPos, width, points.toList())
  }
  c.live?.let { c.push(c.state.copy(strokes = c.state.strokes + it)) } // one lift = one undo step
  c.live = null
}

/** A crop corner or body drag — one undo step around the whole drag. */
private suspend fun AwaitPointerEventScope.cropGesture(c: EditorController, down: PointerInputChange, d: Matrix) {
  // The scene in view coordinates; every drag is clamped to it.
  val bounds = RectF(0f, 0f, c.scene.width, c.scene.height).also(d::mapRect)
  val start = c.state.crop.toRectF().also(d::mapRect)
  val p = down.position
  val touch = 32.dp.toPx()
  // A touch counts as near a corner inside a square of 32 dp each way.
  fun near(ax: Float, ay: Float) = abs(p.x - ax) < touch && abs(p.y - ay) < touch
  // Corners are checked before the body, so a touch near a corner resizes rather than moves; on a
  // small frame the first matching corner in this order wins.
  val handle =
    when {
      near(start.left, start.top) -> Handle.TopLeft
      near(start.right, start.top) -> Handle.TopRight
      near(start.left, start.bottom) -> Handle.BottomLeft
      near(start.right, start.bottom) -> Handle.BottomRight
      start.contains(p.x, p.y) -> Handle.Move
      else -> return // touched outside the frame — ignore
    }

  // Capping at the starting size keeps the coerceIn ranges below from being inverted when the
  // frame is already narrower than 64 dp.
  val minW = min(64.dp.toPx(), start.width()) // a sliver can't flip
  val minH = min(64.dp.toPx(), start.height())
  val inv = d.inverted()
  down.consume()
  c.begin()
  track(down) { change ->
    val dx = change.position.x - p.x
    val dy = change.position.y - p.y
    // Each move starts again from the starting frame and applies the total delta, so earlier
    // clamping does not carry into later moves.
    val r = RectF(start)
    if (handle == Handle.Move) {
      // The offset is clamped so the whole frame stays inside the scene.
      r.offset(
        dx.coerceIn(bounds.left - start.left, bounds.right - start.right),
        dy.coerceIn(bounds.top - start.top, bounds.bottom - start.bottom),
      )
    } else {
      // A left edge stays between the scene's left and minW short of the right edge; the right
      // edge keeps the same gap from the left.
      if (handle == Handle.TopLeft || handle == Handle.BottomLeft) r.left = (start.left + dx).coerceIn(bounds.left, start.right - minW)
      else r.right = (start.right + dx).coerceIn(start.left + minW, bounds.right)
      if (handle == Handle.TopLeft || handle == Handle.TopRight) r.top = (start.top + dy).coerceIn(bounds.top, start.bottom - minH)
      else r.bottom = (start.bottom + dy).coerceIn(start.top + minH, bounds.bottom)
    }
    inv.mapRect(r) // view → refined, back into crop space before model-izing
    c.update(c.state.copy(crop = r.toRect()))
  }
  c.end()
}

/**
 * Canvas/UI mode: choose an overlay under the finger, then one-finger translate + two-finger
 * scale/rotate happen together like any picture viewer. A lift with no real motion is a tap:
 * a tap on text re-opens its editor.
 */
private suspend fun AwaitPointerEventScope.overlayGesture(
  c: EditorController,
  down: PointerInputChange,
  d: Matrix,
  textPx: Float,
) {
  val inv = d.inverted()
  // The touch point in refined space, which the hit test and text placement use.
  val p = inv.map(down.position)

  // Of several overlays under the finger, the last in list order is chosen.
  val hit = c.state.overlays.lastOrNull { c.scene.hit(it, p) }
  if (hit == null) {
    // A tap on empty space starts text there, or clears the selection.
    if (waitForUpOrCancellation() == null) return
    // New text is only started inside the crop.
    if (c.tool == Tool.Text && c.state.crop.contains(p)) c.startText(p, textPx) else c.selected = null
    return
  }

  c.selected = hit.id
  c.begin()
  // When the picture is flipped the rotation is negated so the overlay turns the same way as the
  // fingers.
  val sign = if (c.state.flipped) -1f else 1f
  var travel = 0f
  var transformed = false
  while (true) {
    val ev = awaitPointerEvent()
    val pan = ev.calculatePan() // screen px, finger delta
    val zoom = ev.calculateZoom()
    val rot = ev.calculateRotation()
    // Total finger travel in screen pixels, compared with touch slop once the gesture ends.
    travel += pan.getDistance()
    if (zoom != 1f || rot != 0f) transformed = true
    // mapVector drops translation, so only the delta is converted.
    val v = inv.mapVector(pan) // screen → refined
    c.updateOverlay(hit.id) { o ->
      o.copy(center = o.center + v, scale = o.scale * zoom, rotation = o.rotation + rot * sign)
    }
    ev.changes.forEach { it.consume() }
    // The gesture ends once no pointer is still pressed.
    if (ev.changes.none { it.pressed }) break
  }
  // Any zoom or rotation counts as motion, whatever the distance travelled.
  val moved = transformed || travel > viewConfiguration.touchSlop
  c.end(moved)
  if (!moved && hit.sticker == null) c.editText(hit) // a still tap on text retypes it
  // A still tap on a sticker is just selection.
}
