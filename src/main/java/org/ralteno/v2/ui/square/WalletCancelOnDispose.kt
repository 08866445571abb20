package org.ralteno.v2.ui.square

import androidx.compose.runtime.DisposableEffectResult

/** Cancels pending wallet prompts when the effect is disposed. */
class WalletCancelOnDispose(
    private val wallet: DappWallet,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change, so no prompt outlives the
        // screen.
        wallet.cancelAll()
    }
}
