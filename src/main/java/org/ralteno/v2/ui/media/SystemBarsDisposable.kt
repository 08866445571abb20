/*
 * Serves as a Compose DisposableEffect result that shows the system bars again through the given
 * insets controller when the effect is disposed.
 */
package org.ralteno.v2.ui.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class SystemBarsDisposable(
    private val controller: WindowInsetsControllerCompat,
) : DisposableEffectResult {

    override fun dispose() {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}
