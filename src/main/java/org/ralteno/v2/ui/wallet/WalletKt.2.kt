package org.ralteno.v2.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.SendEstimate
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.core.Token

/**
 * These accessors only read or write the Compose state values. A write triggers recomposition of
 * whatever reads that state.
 */
private fun readWithdrawTokenId(tokenIdState: MutableState<String>): String {
    return tokenIdState.value
}

private fun writeWithdrawTokenId(tokenIdState: MutableState<String>, s: String) {
    tokenIdState.value = s
}

private fun readWithdrawTo(toState: MutableState<String>): String {
    return toState.value
}

private fun writeWithdrawTo(toState: MutableState<String>, s: String) {
    toState.value = s
}

private fun readWithdrawAmount(amountState: MutableState<String>): String {
    return amountState.value
}

private fun writeWithdrawAmount(amountState: MutableState<String>, s: String) {
    amountState.value = s
}

private fun readWithdrawPicking(pickingState: MutableState<Boolean>): Boolean {
    return pickingState.value
}

private fun writeWithdrawPicking(pickingState: MutableState<Boolean>, b: Boolean) {
    pickingState.value = b
}

private fun readWithdrawConfirm(confirmState: MutableState<Boolean>): Boolean {
    return confirmState.value
}

private fun writeWithdrawConfirm(confirmState: MutableState<Boolean>, b: Boolean) {
    confirmState.value = b
}

private fun readWithdrawSending(sendingState: MutableState<Boolean>): Boolean {
    return sendingState.value
}

private fun writeWithdrawSending(sendingState: MutableState<Boolean>, b: Boolean) {
    sendingState.value = b
}

private fun readWithdrawFailure(failureState: MutableState<String>): String {
    return failureState.value
}

private fun writeWithdrawFailure(failureState: MutableState<String>, s: String) {
    failureState.value = s
}

private fun readWithdrawHash(hashState: MutableState<String>): String {
    return hashState.value
}

private fun writeWithdrawHash(hashState: MutableState<String>, s: String) {
    hashState.value = s
}

private fun readWithdrawRefresh(refreshState: MutableIntState): Int {
    return refreshState.intValue
}

private fun writeWithdrawRefresh(refreshState: MutableIntState, i: Int) {
    refreshState.intValue = i
}

/**
 * The estimate is exposed as read-only State, so there is no matching writer.
 */
private fun readWithdrawEstimate(estimateState: State<SendEstimate>): SendEstimate {
    return estimateState.value
}

// Confirm handler: closes the dialog, marks the screen as sending and launches the withdrawal.
private fun confirmWithdraw(
    e: SendEstimate?,
    confirmState: MutableState<Boolean>,
    sendingState: MutableState<Boolean>,
    tokenIdState: MutableState<String>,
    account: RalteNoAccount,
    toState: MutableState<String>,
    amountState: MutableState<String>,
    hashState: MutableState<String>,
    context: Context,
    token: Token,
    refreshState: MutableIntState,
    failureState: MutableState<String>,
) {
    // Both flags change before the coroutine is launched, so the dialog closes and the sending
    // state shows as soon as the tap is handled, not after the send starts.
    writeWithdrawConfirm(confirmState, false)
    writeWithdrawSending(sendingState, true)
    Logx.i("withdraw " + readWithdrawTokenId(tokenIdState))
    // The fee is read once, before launch, so later estimate updates do not change this send. A
    // null estimate passes a null fee on to sendWithdrawal.
    val fee = e?.fee
    // The send runs asynchronously on RalteNo.scope, so this function returns before the
    // withdrawal finishes.
    RalteNo.scope.launch { ->
        sendWithdrawal(
            account,
            fee,
            tokenIdState,
            toState,
            amountState,
            hashState,
            context,
            token,
            refreshState,
            failureState,
            sendingState,
        )
        Unit
    }
}
