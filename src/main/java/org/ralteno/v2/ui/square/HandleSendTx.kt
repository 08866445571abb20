package org.ralteno.v2.ui.square

import org.json.JSONObject
import org.ralteno.v2.R
import org.ralteno.v2.core.DappTx
import org.ralteno.v2.core.RalteNoAccount

/**
 * Send an approved tx with the fee and ticket from its check. A failed send is reported
 * and answered with an internal error.
 */
internal class HandleSendTx(
    private val account: RalteNoAccount,
    private val chain: Long,
    private val txJson: String,
    private val check: DappTx,
    private val wallet: DappWallet,
    private val origin: String,
    private val site: String,
) {
    suspend operator fun invoke(): String {
        try {
            // This reuses the fee and ticket from the earlier check rather than checking again.
            // The tx hash is returned as a quoted JSON string.
            return JSONObject.quote(account.dappSendTx(chain, txJson, check.fee, check.ticket))
        } catch (e: Exception) {
            // The site name is appended in full-width parentheses so the failure names its source.
            val title = wallet.localized(R.string.v2_wallet_tx_fail_title) + "（" + site + "）"
            wallet.notice(
                origin,
                title,
                wallet.errorText(e.message.orEmpty(), false),
                null,
                true,
            )
            // Every send failure maps to the same internal error, whatever its cause.
            throw WalletRpcError.internal()
        }
    }
}
