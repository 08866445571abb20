package org.ralteno.v2.ui.voice

import androidx.compose.runtime.DisposableEffectResult

// Cancels the recorder when the composable leaves composition.
internal class VoiceRecorderDisposable(private val recorder: VoiceRecorder) : DisposableEffectResult {
    /**
     * Runs whatever the recorder's phase, including when nothing is being recorded.
     */
    override fun dispose() = recorder.cancel()
}
