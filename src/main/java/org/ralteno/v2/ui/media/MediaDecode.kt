package org.ralteno.v2.ui.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.LruCache
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.ralteno.v2.Logx

/**
 * Decodes media files: thumbnails (a sampled image, or a video frame with the video's duration),
 * kept in a memory cache per path and size, and full images for the viewer.
 */
object MediaDecode {
    // Sized in bytes, 32 MB of thumbnails.
    private val cache = object : LruCache<String, Thumb>(32 shl 20) {
        override fun sizeOf(key: String, value: Thumb) = value.bitmap?.byteCount ?: 1
    }

    fun cached(path: String, maxSide: Int): Thumb? = cache.get("$maxSide:$path")

    suspend fun thumb(path: String, mime: String, maxSide: Int): Thumb? = withContext(Dispatchers.IO) {
        val thumb = if (isVideo(mime)) videoThumb(path, maxSide) else decode(path, maxSide)?.let { Thumb(it, 0L) }
        thumb?.also { cache.put("$maxSide:$path", it) }
    }

    suspend fun full(path: String, maxSide: Int): Bitmap? = withContext(Dispatchers.IO) { decode(path, maxSide) }

    /** Decodes with the largest power-of-two sample that keeps the longer side at least [maxSide]. */
    private fun decode(path: String, maxSide: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var sample = 1
        while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSide) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** The first frame scaled down to [maxSide], and the duration; the frame is null when none decodes. */
    private fun videoThumb(path: String, maxSide: Int): Thumb? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val frame = retriever.frameAtTime?.let { f ->
                val k = maxSide / max(f.width, f.height).toFloat()
                if (k >= 1f) f else Bitmap.createScaledBitmap(f, (f.width * k).toInt().coerceAtLeast(1), (f.height * k).toInt().coerceAtLeast(1), true)
            }
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            Thumb(frame, duration)
        } catch (e: Exception) {
            Logx.w("video thumb failed $path", e)
            null
        } finally {
            retriever.release()
        }
    }
}
