/*
 * Signs typed data for one dapp request once the user consents. The payload is first summarized by
 * the account; if that fails, a notice is posted and an invalid-request error is thrown before any
 * dialog opens. The summary fills the ask dialog. A dangerous summary adds a warning and a second
 * confirmation. The signature is returned as a quoted JSON string.
 */
package org.ralteno.v2.ui.square

import org.json.JSONObject
import org.ralteno.v2.R
import org.ralteno.v2.core.DappTypedData
import org.ralteno.v2.core.RalteNoAccount

/**
 * Typed-data signing for one request: parse the payload for a summary ([RalteNoAccount.dappTypedData]),
 * ask the user (and ask again when the summary is dangerous), then [RalteNoAccount.dappSignTypedData].
 * A payload that fails to parse is reported and rejected as invalid before any ask.
 */
internal class HandleSignTypedData(
    private val account: RalteNoAccount,
    private val chain: Long,
    private val data: String,
    private val version: Int,
    private val wallet: DappWallet,
    private val origin: String,
    private val gen: Int,
    private val label: String,
    private val site: String,
) {
    suspend operator fun invoke(): String {
        val summary: DappTypedData
        try {
            summary = account.dappTypedData(chain, data, version)
        } catch (e: Exception) {
            wallet.notice(origin, wallet.localized(R.string.v2_wallet_sign_fail_title), wallet.errorText(e.message.orEmpty(), true), gen)
            throw WalletRpcError.invalid()
        }
        // When the summary is not dangerous this is empty, so the message shows no warning or
        // blank lines.
        val warn = if (summary.danger) wallet.localized(R.string.v2_wallet_permit_warn) + "\n\n" else ""
        var ok = wallet.ask(
            origin, gen,
            wallet.localized(R.string.v2_wallet_sign_title),
            wallet.localized(
                R.string.v2_wallet_typed_msg,
                label,
                site,
                warn,
                summary.domainName,
                summary.verifyingContract,
                WalletChain.name(chain),
                summary.primaryType,
                summary.fields,
            ),
            wallet.localized(R.string.v2_wallet_sign),
            summary.danger,
        )
        // The second ask runs only after a yes. Without a counterparty, a generic localized word
        // names the recipient.
        if (ok && summary.danger) {
            val who = summary.counterparty ?: wallet.localized(R.string.v2_wallet_danger_whoever)
            ok = wallet.askDanger(origin, gen, wallet.localized(R.string.v2_wallet_danger_msg, who))
        }
        if (!ok) throw WalletRpcError.rejected()
        wallet.handleStillHere(gen)
        // Signing gets the raw data and version, not the summary.
        return JSONObject.quote(account.dappSignTypedData(chain, data, version))
    }
}
