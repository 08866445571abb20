/*
 * Claims the red packet for msgId. The claimed amount goes into got, and a failure becomes a
 * wallet error message in failure. Claiming is cleared after either outcome.
 */
package org.ralteno.v2.ui.packets

import android.content.Context
import androidx.compose.runtime.MutableState
import org.ralteno.v2.Logx
import org.ralteno.v2.core.Packet
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.wallet.nativeSymbol
import org.ralteno.v2.ui.wallet.walletError

internal suspend fun runRedPacketClaim(
    account: RalteNoAccount,
    msgId: Int,
    claiming: MutableState<Boolean>,
    got: MutableState<String?>,
    failure: MutableState<String?>,
    context: Context,
    packet: Packet,
) {
    runCatching { account.claimPacket(msgId) }
        .onSuccess { amount ->
            Logx.i("red packet claimed $msgId")
            got.value = amount
        }
        .onFailure { e ->
            Logx.w("claim red packet failed", e)
            // The message is built from the exception text plus the native symbol of the packet's
            // chain.
            failure.value = walletError(context, e.message, nativeSymbol(packet.chainId))
        }
    // Runs after both branches, so the spinner flag drops whether the claim succeeded or failed.
    claiming.value = false
}
