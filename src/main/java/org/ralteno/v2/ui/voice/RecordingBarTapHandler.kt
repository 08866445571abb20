package org.ralteno.v2.ui.voice

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows taps on the recording bar so they don't reach the page underneath.
internal object RecordingBarTapHandler {
    suspend fun PointerInputScope.invoke() {
        // The handler is empty on purpose; detectTapGestures consuming the pointer events is the
        // whole effect.
        detectTapGestures(onTap = { })
    }
}
