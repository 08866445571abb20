/*
 * Serves as a DisposableEffect result that stops the VideoView's playback when the effect is
 * disposed.
 */
package org.ralteno.v2.ui.media

import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult

internal class VideoPageDisposable(private val video: VideoView) : DisposableEffectResult {

    override fun dispose() {
        video.stopPlayback()
    }
}
