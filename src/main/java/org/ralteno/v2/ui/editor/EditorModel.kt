/*
 * Turns edit state into bitmaps and matrices for the editor. It decodes a picked image upright and
 * no larger than MAX_SIDE, and expresses rotation and flip as a Matrix whose output starts at the
 * origin. export() maps the crop through that matrix to size the output, then draws the scene
 * through the same matrix into a JPEG. The palette blending and emoji bitmaps feed overlay color
 * and stickers.
 */
package org.ralteno.v2.ui.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.core.graphics.ColorUtils
import java.io.File
import kotlin.io.use
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.ralteno.v2.Logx

/**
 * Cap on the longest side, in px, of both decoded and exported bitmaps.
 */
const val MAX_SIDE = 2560
private const val STICKER_PX = 256

private val palette = intArrayOf(
    0xFFFFFFFF.toInt(),
    0xFFFF1744.toInt(),
    0xFFFFEA00.toInt(),
    0xFF00E676.toInt(),
    0xFF00E5FF.toInt(),
    0xFF2979FF.toInt(),
    0xFFD500F9.toInt(),
    0xFF000000.toInt(),
)
val paletteColors = palette.map { Color(it) }

/** color picker position (0..1 along the palette) -> argb int */
fun colorAt(pos: Float): Int {
    // With 8 colors, pos 0.5 gives scaled 3.5, so palette[3] and palette[4] blend halfway.
    val scaled = pos.coerceIn(0f, 1f) * (palette.size - 1)
    // At pos 1, scaled is 7, but i is held at 6 so i + 1 stays in range; the fraction 1 then
    // yields palette[7] exactly.
    val i = scaled.toInt().coerceAtMost(palette.size - 2)
    return ColorUtils.blendARGB(palette[i], palette[i + 1], scaled - i)
}

/** the orientation part of the state as a matrix */
fun orientation(s: EditState, w: Float, h: Float): Matrix = Matrix().apply {
    // The flip is applied before the rotation, both about the image center.
    if (s.flipped) postScale(-1f, 1f, w / 2, h / 2)
    postRotate(s.rotation.toFloat(), w / 2, h / 2)
    // Maps the full image bounds to find where the rotated result lands, then shifts it so its
    // top-left sits at 0,0.
    val bounds = RectF(0f, 0f, w, h)
    mapRect(bounds)
    postTranslate(-bounds.left, -bounds.top)
}

fun Rect.toRectF() = RectF(left, top, right, bottom)
fun RectF.toRect() = Rect(left, top, right, bottom)
fun Matrix.map(p: Offset): Offset = FloatArray(2).let {
    it[0] = p.x
    it[1] = p.y
    mapPoints(it)
    Offset(it[0], it[1])
}

fun Matrix.mapVector(v: Offset): Offset = FloatArray(2).let {
    it[0] = v.x
    it[1] = v.y
    mapVectors(it)
    Offset(it[0], it[1])
}

fun Matrix.inverted(): Matrix = Matrix().also { invert(it) }

fun decodeImage(context: Context, uri: Uri): Bitmap {
    val cr = context.contentResolver
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A bounds-only pass reads just the dimensions, so the stream is reopened for each later read.
    cr.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, opts) }
    var sample = 1
    // Picks the largest power of two that keeps the sampled longest side at or above MAX_SIDE. For
    // example, 10000 px stops at sample 2, giving 5000 px.
    while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
    var raw = cr.openInputStream(uri)!!.use {
        BitmapFactory.decodeStream(
            it,
            null,
            BitmapFactory.Options().apply { inSampleSize = sample },
        )
    }!!
    val exif = cr.openInputStream(uri)!!.use {
        ExifInterface(it).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
    }
    val m = Matrix()
    when (exif) {
        // Other EXIF values leave m as the identity.
        ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            m.setRotate(90f)
            m.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            m.setRotate(-90f)
            m.postScale(-1f, 1f)
        }
    }
    // Scale-down finishes the size cap, e.g. 2560 / 5000 = 0.512.
    val down = min(1f, MAX_SIDE / max(raw.width, raw.height).toFloat())
    m.postScale(down, down)
    // Rebuilds the bitmap only when orientation or scaling actually changes it.
    if (!m.isIdentity) {
        raw = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
    }
    Logx.i(
        "editor: decoded ${opts.outWidth}x${opts.outHeight} sample=$sample" +
            " exif=$exif -> ${raw.width}x${raw.height}"
    )
    return raw
}

/** bake all edits into a jpeg in the outgoing cache, returns its path */
fun EditorController.export(context: Context): String {
    val s = state
    val started = System.currentTimeMillis()
    val m = orientation(s, scene.width, scene.height)
    val crop = s.crop.toRectF()
    // The crop is mapped into oriented space, so the output takes the rotated crop's width and
    // height.
    m.mapRect(crop)
    val down = min(
        1f,
        MAX_SIDE / max(crop.width(), crop.height()),
    )
    val out = Bitmap.createBitmap(
        max(1, (crop.width() * down).roundToInt()),
        max(1, (crop.height() * down).roundToInt()),
        Bitmap.Config.ARGB_8888,
    )
    // Shifts the crop's top-left to the origin, then scales down, matching the bitmap size
    // computed above.
    m.postTranslate(-crop.left, -crop.top)
    m.postScale(down, down)
    val canvas = Canvas(out)
    canvas.concat(m)
    scene.draw(canvas, s, null, null, 0f)
    val dir = File(context.cacheDir, "outgoing").apply { mkdirs() }
    val file = File(dir, "$started.jpg")
    file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    Logx.i(
        "editor: exported ${out.width}x${out.height} ${file.length()}B in " +
            "${System.currentTimeMillis() - started}ms"
    )
    // The bitmap is freed once the JPEG is written; only the file path is returned.
    out.recycle()
    return file.path
}

/** emoji as a square bitmap;
 *  emoji glyphs render in color regardless of paint color */
fun emojiBitmap(emoji: String): Bitmap {
    val size = STICKER_PX
    val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = size * 0.8f
    }
    val fm = p.fontMetrics
    // Ascent is negative and descent positive, so this offset places the baseline to center the
    // glyph vertically.
    Canvas(b).drawText(emoji, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, p)
    return b
}
