package org.ralteno.v2.ui.voice

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.ralteno.v2.Logx

/** The one audio player: one clip at a time; [path] is the loaded clip, [playing] whether it runs. */
object AudioPlayback {
    var path by mutableStateOf<String?>(null)
        private set
    var playing by mutableStateOf(false)
        private set
    private var player: MediaPlayer? = null

    /** Pauses or resumes the loaded [path]; another clip is loaded in place of it and played from [fromMs]. */
    fun toggle(path: String, fromMs: Long) {
        val loaded = player
        if (loaded != null && this.path == path) {
            if (playing) loaded.pause() else loaded.start()
            playing = !playing
            return
        }
        this.path?.let { release(it) }
        val p = MediaPlayer()
        try {
            p.setDataSource(path)
            p.prepare()
        } catch (e: Exception) {
            Logx.w("audio open failed $path", e)
            p.release()
            return
        }
        // At the end the clip is unloaded, so its player shows its full duration again.
        p.setOnCompletionListener { release(path) }
        if (fromMs > 0) p.seekTo(fromMs.toInt())
        p.start()
        player = p
        this.path = path
        playing = true
    }

    fun seek(ms: Long) {
        player?.seekTo(ms.toInt())
    }

    fun position(): Long = player?.currentPosition?.toLong() ?: 0L

    fun duration(): Long = player?.duration?.toLong() ?: 0L

    /** Stops and unloads [path] if it is the loaded clip. */
    fun release(path: String) {
        if (this.path != path) return
        player?.release()
        player = null
        this.path = null
        playing = false
    }
}
