/*
 * Shrinks an image file until its JPEG encoding fits within maxBytes, writing the result to out
 * and returning out's path, or returning the original path when no change is needed or decoding
 * fails. It reads only the bounds first to choose a power-of-two sample size, then decodes,
 * rotates by the EXIF angle, and enters a loop. Each round scales the longest side to the current
 * side and tries four descending JPEG qualities, shrinking side by a quarter when none fits.
 */
package org.ralteno.v2.ui.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import org.ralteno.v2.Logx

/**
 * Fit an image under byte/px limits (multi-step resize + JPEG quality).
 *
 * Loops until `<= maxBytes`, with EXIF-aware rotation.
 */
internal fun fitImage(path: String, maxBytes: Long, out: File, startSide: Int = 1280): String {
    val src = File(path)
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, opts)
    var side = startSide
    var sample = 1
    // Doubles sample while halving again would stay at or above side, e.g. 4000 px and side 1280:
    // 2000 ≥ 1280 gives sample 2, then 1000 < 1280 stops.
    while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= side) sample *= 2
    val loadOpts = BitmapFactory.Options().apply { inSampleSize = sample }
    val bmp = BitmapFactory.decodeFile(path, loadOpts) ?: return path
    val oriented = rotate(bmp, exifDegrees(path))
    // The original is kept only if it is already small enough, needs no rotation (oriented is the
    // same object) and is no larger than side.
    if (src.length() <= maxBytes && oriented === bmp && max(opts.outWidth, opts.outHeight) <= side) return path

    while (true) {
        val scaled = scale(oriented, side)
        for (quality in intArrayOf(85, 75, 65, 55)) {
            val bos = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, bos)
            // Once side is at or below 320 the first quality is accepted even if still too large,
            // which ends the loop.
            if (bos.size() <= maxBytes || side <= 320) {
                out.writeBytes(bos.toByteArray())
                Logx.d("image fit ${src.length()} -> ${bos.size()} side=$side q=$quality")
                return out.path
            }
        }
        // Sides run 1280, 960, 720, 540, 405, 303; 303 is the first at or below 320.
        side = side * 3 / 4
    }
}

private fun rotate(b: Bitmap, degrees: Int): Bitmap {
    if (degrees == 0) return b
    val m = Matrix().apply { postRotate(degrees.toFloat()) }
    return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
}

private fun scale(b: Bitmap, side: Int): Bitmap {
    val longest = max(b.width, b.height)
    if (longest <= side) return b
    val f = side.toFloat() / longest
    // Both dimensions use the same factor, so the aspect ratio is kept; the longest becomes side,
    // with fractions truncated.
    return Bitmap.createScaledBitmap(b, (b.width * f).toInt(), (b.height * f).toInt(), true)
}

private fun exifDegrees(path: String): Int {
    val orientation = ExifInterface(path)
        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    // Only the three pure rotations map to an angle; every other orientation value, mirrored ones
    // included, gives 0.
    return when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}
