package org.ralteno.v2.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.ralteno.v2.Logx
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.core.Token

/** Sends the token and stores the returned hash. A "fee-changed" failure bumps [refresh];
every failure sets [failure] to a readable message.
The in-flight [sending] flag is cleared afterwards whether the send succeeded or not. */
internal suspend fun withdrawSend(
    account: RalteNoAccount,
    fee: String,
    tokenId: MutableState<String>,
    to: MutableState<String>,
    amount: MutableState<String>,
    hash: MutableState<String?>,
    context: Context,
    token: Token,
    refresh: MutableIntState,
    failure: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    // Only the amount is trimmed; the token id and recipient go through exactly as entered.
    runCatching { account.sendToken(tokenId.value, to.value, amount.value.trim(), fee) }
        .onSuccess { Logx.i("withdraw broadcast"); hash.value = it }
        .onFailure { Logx.w("withdraw failed", it)
            // Only an exact "fee-changed" message bumps the counter, so anything keyed on it can
            // reload the fee; the failure text below is still set.
            if (it.message == FEE_CHANGED) refresh.intValue += 1
            failure.value = sendFailure(context, it.message, nativeSymbol(token)) }
    // runCatching holds the error, so this runs after success and failure alike.
    sending.value = false
}
