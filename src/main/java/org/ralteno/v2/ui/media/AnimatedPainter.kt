/*
 * Plays animated images in Compose by wrapping an ImageDecoder drawable in a Painter.
 * rememberAnimatedPainter decodes off the main thread and remembers one painter per drawable. The
 * painter registers itself as the drawable's callback, so frame timing stays with the drawable
 * while Compose only redraws: frames are scheduled on the main looper, and each invalidation bumps
 * a state counter that onDraw reads.
 */
package org.ralteno.v2.ui.media

import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.Painter
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.ralteno.v2.Logx

/**
 * A running animation (GIF, animated WebP) decoded by ImageDecoder with its longer side at most
 * [maxSide]; null while decoding or when the file does not decode.
 */
@RequiresApi(28)
@Composable
fun rememberAnimatedPainter(path: String, maxSide: Int): Painter? {
    val drawable by produceState<Drawable?>(null, path, maxSide) {
        value = withContext(Dispatchers.IO) {
            try {
                ImageDecoder.decodeDrawable(ImageDecoder.createSource(File(path))) { decoder, info, _ ->
                    val k = maxSide / max(info.size.width, info.size.height).toFloat()
                    // k scales the longer side down to maxSide: a 1000x500 image with maxSide 400
                    // gives k = 0.4 and a 400x200 target; an image already within maxSide keeps
                    // its size.
                    if (k < 1f) decoder.setTargetSize((info.size.width * k).roundToInt(), (info.size.height * k).roundToInt())
                }
            } catch (e: Exception) {
                Logx.w("animated decode failed $path", e)
                null
            }
        }
    }
    val d = drawable ?: return null
    // A new drawable, after path or maxSide change, builds a new painter, whose init starts the
    // animation again.
    return remember(d) { AnimatedPainter(d) }
}

/** Draws the drawable and redraws whenever it invalidates itself for its next frame. */
private class AnimatedPainter(private val drawable: Drawable) : Painter(), Drawable.Callback {
    private var frame by mutableIntStateOf(0)
    private val handler = Handler(Looper.getMainLooper())

    init {
        drawable.callback = this
        (drawable as? Animatable)?.start()
    }

    override val intrinsicSize: Size
        get() = Size(drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())

    override fun DrawScope.onDraw() {
        // Reading the frame counter makes every invalidation redraw.
        frame
        // Bounds follow the draw size on each frame, so the drawable is scaled to whatever size
        // the painter is drawn at.
        drawable.setBounds(0, 0, size.width.roundToInt(), size.height.roundToInt())
        drawIntoCanvas { drawable.draw(it.nativeCanvas) }
    }

    override fun invalidateDrawable(who: Drawable) {
        frame++
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
        // Drawables give these times on the uptime clock that postAtTime expects, so frames fire
        // on schedule on the main thread.
        handler.postAtTime(what, time)
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        handler.removeCallbacks(what)
    }
}
