/*
 * sends a token transfer using screen state and the given fee; success shows a toast and pops the
 * screen, an error stores a message in failure, and the sending flag is cleared afterwards.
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

suspend fun sendTransferFromScreen(
  account: RalteNoAccount,
  chatId: Int,
  fee: String,
  tokenId: MutableState<String>,
  amount: MutableState<String>,
  note: MutableState<String>,
  context: Context,
  navigator: Navigator,
  estimate: SendEstimate?,
  refresh: MutableIntState,
  failure: MutableState<String>,
  sending: MutableState<Boolean>
) {
  // the note is trimmed before sending, while token and amount go through unchanged.
  runCatching {
    account.sendTransfer(
      chatId,
      tokenId.value,
      amount.value,
      note.value.trim(),
      fee
    )
  }.onSuccess { msgId ->
    Logx.i("transfer sent msg=$msgId")
    toast(context, context.getString(R.string.transfer_send_success))
    navigator.pop()
  }.onFailure { error ->
    Logx.w("send transfer failed", error)
    // the fee changed since it was estimated: trigger a refresh
    if (error.message == FEE_CHANGED) {
      // a new counter value is what signals the refresh.
      refresh.intValue += 1
    }
    failure.value =
        sendFailure(
          context,
          error.message,
          estimate?.feeSymbol ?: "BNB",
          R.string.transfer_insufficient_balance
        )
  }
  // reached after either branch, since runCatching keeps send errors from propagating.
  sending.value = false
}
