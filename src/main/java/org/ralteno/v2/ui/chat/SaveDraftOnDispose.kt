/*
 * Compose effect cleanup calling the given draft-saving callback on dispose.
 */
package org.ralteno.v2.ui.chat

import androidx.compose.runtime.DisposableEffectResult

class SaveDraftOnDispose(
    private val saveDraft: () -> Unit
) : DisposableEffectResult {
    override fun dispose() = saveDraft()
}
