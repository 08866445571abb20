package org.ralteno.v2.ui.voice

import androidx.annotation.StringRes
import kotlin.math.PI
import kotlin.math.sin
import org.ralteno.v2.R

/** The effects a voice clip can get before it is sent; [speed] is how much faster it plays. */
enum class VoiceEffect(val speed: Double, @StringRes val title: Int) {
    ORIGINAL(1.0, R.string.voice_effect_original),
    ROBOT(1.0, R.string.voice_effect_robot);

    /** The effect on mono samples in -1..1 at [sampleRate]. */
    fun apply(samples: FloatArray, sampleRate: Int): FloatArray = when (this) {
        ORIGINAL -> samples
        // Ring modulation with a 50 Hz carrier gives the metallic robot timbre.
        ROBOT -> FloatArray(samples.size) { i -> samples[i] * sin(2 * PI * 50 * i / sampleRate).toFloat() }
    }
}
