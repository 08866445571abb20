/*
 * Asks the user through the wallet whether to sign a dapp message, and returns the answer as a
 * Boolean. invoke builds the shown text and runs one confirmation. Only when danger is set does it
 * run a second askDanger step. A refusal at the first step returns false at once.
 */
package org.ralteno.v2.ui.square

import org.ralteno.v2.R
import org.ralteno.v2.core.DappMessage

// Signing prompt: warnings go before the message, and a message marked dangerous is confirmed twice.
internal class AskPersonalSign(
    private val message: DappMessage,
    private val wallet: DappWallet,
    private val label: String,
    private val site: String,
    private val danger: Boolean,
    private val origin: String,
    private val gen: Int,
) {
    suspend operator fun invoke(): Boolean {
        val warn = listOfNotNull(
            message.foreignSite?.let { wallet.localized(R.string.v2_wallet_siwe_foreign_warn, it) },
            wallet.localized(R.string.v2_wallet_blind_warn).takeIf { message.blind },
        )
        // Each warning is null unless its condition holds, so only the ones that apply appear, the
        // foreign-site one first; for example "foreign\n\nblind\n\ntext", or just the text when
        // there are none.
        val shown = (warn + message.text).joinToString("\n\n")
        if (!wallet.ask(
                origin,
                gen,
                wallet.localized(R.string.v2_wallet_sign_title),
                wallet.localized(R.string.v2_wallet_sign_msg, label, site, shown),
                wallet.localized(R.string.v2_wallet_sign),
                danger,
            )
        ) return false
        if (!danger) return true
        return wallet.askDanger(
            origin,
            gen,
            wallet.localized(R.string.v2_wallet_danger_msg, wallet.localized(R.string.v2_wallet_danger_whoever)),
        )
    }
}
