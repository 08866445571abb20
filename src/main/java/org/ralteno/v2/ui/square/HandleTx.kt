package org.ralteno.v2.ui.square

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.ralteno.v2.R
import org.ralteno.v2.core.DappTx
import org.ralteno.v2.core.RalteNoAccount

/**
 * A tx request for one ask: check it first — a failing check rejects (a rate limit reads as
 * `limited`), a check reporting an error is shown and rejected; otherwise the tx ask opens
 * (danger asks a second time) and the tx is sent under a NonCancellable block.
 */
internal class HandleTx(
    private val account: RalteNoAccount,
    private val chain: Long,
    private val origin: String,
    private val txJson: String,
    private val wallet: DappWallet,
    private val label: String,
    private val site: String,
    private val gen: Int,
) {
    suspend operator fun invoke(): String {
        val check: DappTx
        try {
            check = account.dappCheckTx(chain, origin, txJson)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the exact message "rate-limited" maps to limited. Any other failure maps to
            // internal.
            throw if (e.message == "rate-limited") WalletRpcError.limited() else WalletRpcError.internal()
        }
        // The check can suspend, so this runs again before anything is shown.
        wallet.handleStillHere(gen)
        check.error?.let { reason ->
            wallet.notice(origin, wallet.localized(R.string.v2_wallet_tx_fail_title), wallet.errorText(reason, false), gen)
            throw WalletRpcError.internal()
        }
        // Allowance and approval actions get the grant wording in the danger message. Every other
        // action gets the tx wording.
        val grants = check.action in setOf(
            "approve", "increase-allowance", "approval-for-all", "permit2-approve", "nft-approve",
        )
        val dangerMsg = wallet.localized(
            if (grants) R.string.v2_wallet_danger_msg else R.string.v2_wallet_danger_tx_msg,
            check.counterparty ?: check.to,
        )
        var ok = wallet.ask(
            origin, gen,
            wallet.localized(R.string.v2_wallet_tx_title),
            wallet.localized(R.string.v2_wallet_tx_msg, label, site, wallet.txLines(check)),
            wallet.localized(R.string.v2_wallet_send),
            check.danger,
        )
        // The danger ask appears only after the first ask was approved.
        if (ok && check.danger) ok = wallet.askDanger(origin, gen, dangerMsg)
        if (!ok) throw WalletRpcError.rejected()
        // Checked once more after the asks and before the send starts.
        wallet.handleStillHere(gen)
        // The send runs non-cancellable so a cancelled request cannot interrupt it midway.
        return withContext(NonCancellable) {
            HandleSendTx(account, chain, txJson, check, wallet, origin, site)()
        }
    }
}
