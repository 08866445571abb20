package org.ralteno.v2.ui.editor

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Base bitmap + cached stickers + all mark/overlay drawing.
 */
class Scene(val bitmap: Bitmap) {
    val width: Float = bitmap.width.toFloat()
    val height: Float = bitmap.height.toFloat()

    companion object {
        /** Text size and sticker size, in bitmap pixels. */
        const val BASE = 100f
        /** Padding around an overlay's box. */
        const val PAD = 12f
    }

    private val stickers = HashMap<String, Bitmap>()
    private val imagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /** The mosaic pass: paths stamped through a shader that samples a BLOCKY
     *  copy of the base image. */
    private val blurPaint: Paint

    init {
        // Blocks at ~1/48 of the long edge.
        val cell = max(width, height) / 48f
        val mosaicW = max(1, ((width / cell).roundToInt()))
        val mosaicH = max(1, ((height / cell).roundToInt()))
        // Progressive halving across big gaps: a single downscale from full
        // resolution to a handful of blocks aliases.
        var src = bitmap
        while (src.width / 2 >= mosaicW && src.height / 2 >= mosaicH) {
            src = Bitmap.createScaledBitmap(src, src.width / 2, src.height / 2, true)
        }
        val small = Bitmap.createScaledBitmap(src, mosaicW, mosaicH, true)
        val shader = BitmapShader(
            small,
            Shader.TileMode.CLAMP, Shader.TileMode.CLAMP,
        )
        val back = Matrix()
        back.setScale(width / small.width, height / small.height)
        shader.setLocalMatrix(back)
        blurPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            this.isFilterBitmap = false // the blocks are the POINT
            this.shader = shader
        }
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
        textSize = BASE
        setShadowLayer(6f, 0f, 2f, 0x66000000)
    }
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xCCFFFFFF.toInt()
    }

    fun sticker(emoji: String) = stickers.getOrPut(emoji) { emojiBitmap(emoji) }

    /**
     * Half-extents of an overlay's box in its local (unscaled) frame —
     * derived from measured text, not a heuristic char estimate.
     */
    private fun halfSize(o: Overlay): Pair<Float, Float> {
        if (o.sticker != null) {
            return BASE / 2f to BASE / 2f
        }
        val lines = o.text.split('\n')
        val w = lines.maxOf { textPaint.measureText(it) }
        val h = lines.size * textPaint.fontSpacing
        return w / 2f + PAD to h / 2f + PAD
    }

    /** Hit test in BASE-bitmap pixels: un-rotate the tap around the overlay
     *  center, then an axis-aligned half-size check. */
    fun hit(o: Overlay, p: Offset): Boolean {
        val d = p - o.center
        val a = Math.toRadians(-o.rotation.toDouble())
        val ca = cos(a)
        val sa = sin(a)
        val lx = (d.x * ca - d.y * sa) / o.scale
        val ly = (d.x * sa + d.y * ca) / o.scale
        val (hw, hh) = halfSize(o)
        return -hw <= lx && lx <= hw && -hh <= ly && ly <= hh
    }

    fun draw(canvas: Canvas, s: EditState, live: Stroke?, selected: Long?, outline: Float) {
        canvas.drawBitmap(bitmap, 0f, 0f, imagePaint)
        val all = if (live != null) s.strokes + live else s.strokes
        // Blur first (it samples the base photo), marks painted over it.
        for (st in all.filter { it.pen == Pen.Blur }) {
            drawStroke(canvas, st)
        }
        for (st in all.filter { it.pen != Pen.Blur }) {
            drawStroke(canvas, st)
        }
        for (o in s.overlays) {
            drawOverlay(canvas, o, if (selected == o.id) outline else 0f)
        }
    }

    private fun drawStroke(canvas: Canvas, st: Stroke) {
        val paint = if (st.pen == Pen.Blur) {
            blurPaint
        } else {
            strokePaint.apply {
                color = colorAt(st.colorPos)
                // Highlighter is drawn translucent over the pen color.
                if (st.pen == Pen.Highlighter) alpha = 0x77
            }
        }
        paint.strokeWidth = st.width
        canvas.drawPath(path(st.points), paint)
    }

    private fun drawOverlay(canvas: Canvas, o: Overlay, outlineWidth: Float) {
        canvas.save()
        canvas.translate(o.center.x, o.center.y)
        canvas.rotate(o.rotation)
        // Mirroring flips the horizontal scale.
        canvas.scale(if (o.mirrored) -o.scale else o.scale, o.scale)
        if (o.sticker != null) {
            canvas.drawBitmap(
                sticker(o.sticker),
                null,
                RectF(-BASE / 2f, -BASE / 2f, BASE / 2f, BASE / 2f),
                imagePaint,
            )
        } else {
            textPaint.color = colorAt(o.colorPos)
            val lines = o.text.split('\n')
            // Center the line block on the origin: first baseline sits half the
            // block above center (ascent is negative, hence the minus).
            val block = lines.size * textPaint.fontSpacing
            val y0 = -block / 2f - textPaint.fontMetrics.ascent
            lines.forEachIndexed { i, line ->
                canvas.drawText(line, 0f, y0 + i * textPaint.fontSpacing, textPaint)
            }
        }
        if (outlineWidth > 0f) {
            val (hw, hh) = halfSize(o)
            outlinePaint.strokeWidth = outlineWidth / o.scale // counter the scale
            canvas.drawRoundRect(-hw, -hh, hw, hh, PAD, PAD, outlinePaint)
        }
        canvas.restore()
    }

    private fun path(points: List<Offset>): Path {
        val p = Path()
        val f = points.first()
        p.moveTo(f.x, f.y)
        if (points.size == 1) {
            // A tiny segment so a single point still draws as a round-capped dot.
            p.lineTo(f.x + 0.1f, f.y)
            return p
        }
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            p.quadTo(a.x, a.y, (a.x + b.x) / 2f, (a.y + b.y) / 2f)
        }
        val last = points.last()
        p.lineTo(last.x, last.y)
        return p
    }
}
