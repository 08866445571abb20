/*
 * sends a red packet using values read from screen state, then reports back through that state: a
 * toast and a pop on success, a failure message on error, and the sending flag cleared after
 * either outcome of the send.
 */
package org.ralteno.v2.ui.packets

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.core.SendEstimate
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.wallet.FEE_CHANGED
import org.ralteno.v2.ui.wallet.sendFailure

suspend fun sendRedPacketFromScreen(
  account: RalteNoAccount,
  chatId: Int,
  count: Int,
  fee: String,
  tokenId: MutableState<String>,
  amount: MutableState<String>,
  greeting: MutableState<String>,
  context: Context,
  navigator: Navigator,
  estimate: SendEstimate?,
  refresh: MutableIntState,
  failure: MutableState<String>,
  sending: MutableState<Boolean>
) {
  // runCatching turns any error thrown by the send into the failure branch instead of letting it
  // escape.
  runCatching {
    account.sendRedPacket(
      chatId,
      tokenId.value,
      amount.value,
      count,
      greeting.value.trim(),
      fee
    )
  }.onSuccess { msgId ->
    Logx.i("red packet sent msg=$msgId")
    toast(context, context.getString(R.string.red_packet_send_success))
    navigator.pop()
  }.onFailure { error ->
    Logx.w("send red packet failed", error)
    // the fee changed since it was estimated: trigger a refresh
    if (error.message == FEE_CHANGED) {
      // bumping the counter gives anything observing refresh a new value to react to.
      refresh.intValue += 1
    }
    // when estimate is null the fee symbol falls back to BNB.
    failure.value =
        sendFailure(
          context,
          error.message,
          estimate?.feeSymbol ?: "BNB",
          R.string.red_packet_insufficient_balance
        )
  }
  sending.value = false
}
