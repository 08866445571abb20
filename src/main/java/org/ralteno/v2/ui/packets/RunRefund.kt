/*
 * Refunds the packet for msgId. On success, it shows a toast and calls refreshPacket for that id.
 * On failure, it writes a wallet error into failure. Busy is cleared in both cases.
 */
package org.ralteno.v2.ui.packets

import android.content.Context
import androidx.compose.runtime.MutableState
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.core.Packet
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.wallet.nativeSymbol
import org.ralteno.v2.ui.wallet.walletError

internal suspend fun runRefund(
    account: RalteNoAccount,
    msgId: Int,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    context: Context,
    packet: Packet,
) {
    runCatching { account.refundPacket(msgId) }
        .onSuccess {
            Logx.i("refund done $msgId")
            toast(context, context.getString(R.string.v2_refund_done))
            // Fetches this packet again after the refund, so its stored state reflects the refund.
            refreshPacket(msgId)
        }
        .onFailure { e ->
            Logx.w("refund failed", e)
            failure.value = walletError(context, e.message, nativeSymbol(packet.chainId))
        }
    // Reached after either branch, so the busy flag does not stay set after an attempt.
    busy.value = false
}
