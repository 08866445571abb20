package org.ralteno.v2.ui.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.TxStatus
import org.ralteno.v2.ui.common.RalteNoDialog

/** Polls the transaction's status every 3 seconds, up to 60 times, until it is confirmed or failed. */
@Composable
fun TxStatusDialog(
    chainId: Long,
    hash: String,
    onDone: () -> Unit,
) {
    // Without an account nothing is shown and onDone is never called.
    val account = RalteNo.account ?: return
    var status by remember { mutableStateOf(TxStatus.Pending) }
    LaunchedEffect(hash) {
        repeat(60) {
            // A failed lookup keeps the last status but still uses one of the 60 attempts.
            runCatching { account.txStatus(chainId, hash) }
                .onFailure { Logx.w("tx status failed", it) }
                .onSuccess { status = it }
            if (status == TxStatus.Confirmed || status == TxStatus.Failed) {
                Logx.i("tx ${status}")
                return@LaunchedEffect
            }
            // After 60 attempts, roughly 3 minutes, polling stops and the dialog stays on the
            // waiting line.
            delay(3_000)
        }
    }
    val statusLine =
        when (status) {
            TxStatus.Confirmed -> stringResource(R.string.transaction_success)
            TxStatus.Failed -> stringResource(R.string.transaction_failed)
            else -> stringResource(R.string.waiting_confirmation)
        }
    // Only the first 10 and last 8 characters of the hash are shown.
    RalteNoDialog(
        onDismissRequest = onDone,
        title = stringResource(R.string.v2_withdraw_submitted),
        message = "$statusLine\n\n${hash.take(10)}…${hash.takeLast(8)}",
        confirmButton = stringResource(R.string.ok) to onDone,
    )
}
