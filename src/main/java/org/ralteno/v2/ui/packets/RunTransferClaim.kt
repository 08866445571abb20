/*
 * Claims a transfer through the same claimPacket call used for red packets, but reports success
 * only with a toast rather than a state. Failures go into failure as a wallet error, and claiming
 * is cleared at the end.
 */
package org.ralteno.v2.ui.packets

import android.content.Context
import androidx.compose.runtime.MutableState
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.core.Packet
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.wallet.fmtAmount
import org.ralteno.v2.ui.wallet.nativeSymbol
import org.ralteno.v2.ui.wallet.walletError

internal suspend fun runTransferClaim(
    account: RalteNoAccount,
    msgId: Int,
    claiming: MutableState<Boolean>,
    failure: MutableState<String?>,
    context: Context,
    packet: Packet,
) {
    runCatching { account.claimPacket(msgId) }
        .onSuccess { amt ->
            Logx.i("transfer claimed $msgId")
            // The toast uses the formatted claimed amount with packet.symbol, while errors use the
            // chain's native symbol.
            toast(context, context.getString(
                R.string.transfer_claimed, fmtAmount(amt), packet.symbol))
        }
        .onFailure { e ->
            Logx.w("claim transfer failed", e)
            failure.value = walletError(context, e.message, nativeSymbol(packet.chainId))
        }
    claiming.value = false
}
