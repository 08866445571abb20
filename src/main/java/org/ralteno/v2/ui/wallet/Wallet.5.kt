package org.ralteno.v2.ui.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Token
import org.ralteno.v2.core.TxStatus
import org.ralteno.v2.core.WalletTx
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.theme.failedRed

// Pending-sends section: polls the account for transaction statuses and lists each
// pending send with its amount, token and status.
@Composable
private fun PendingSends(tokens: List<Token>) {
    val acc = RalteNo.account ?: return
    val c = LocalRalteNoColors.current

    var sends by remember { mutableStateOf<List<WalletTx>>(emptyList()) }
    val statuses = remember { mutableStateOf<Map<String, TxStatus>>(emptyMap()) }

    // Poll pending sends and their statuses every 5 s.
    LaunchedEffect(Unit) {
        while (true) {
            val current = withContext(Dispatchers.IO) { pendingSendsCurrent(acc) }
            // Logs once, when the first non-empty batch arrives.
            if (current.isNotEmpty() && sends.isEmpty()) Logx.i("pending sends " + current.size)
            // Sends are only ever added, never removed, so a tx that drops out of
            // pendingSendsCurrent stays listed with its last status. distinctBy keeps the earlier
            // entry for a repeated hash.
            sends = (sends + current).distinctBy { it.txHash }
            // Confirmed and Failed are final, so those txs are not queried again.
            for (tx in sends.filter {
                statuses.value[it.txHash] != TxStatus.Confirmed
                    && statuses.value[it.txHash] != TxStatus.Failed
            }) {
                // A failed lookup is logged and skipped; the tx keeps its previous status and is
                // retried next round.
                val status = runCatching { acc.txStatus(tx.chainId, tx.txHash) }
                    .onFailure { Logx.w("tx status failed", it) }.getOrNull()
                if (status != null) {
                    if (status == TxStatus.Confirmed || status == TxStatus.Failed) Logx.i("pending send $status")
                    statuses.value = statuses.value + (tx.txHash to status)
                }
            }
            delay(5000)
        }
    }

    if (sends.isEmpty()) return
    Spacer(Modifier.height(16.dp))
    Label(stringResource(R.string.v2_pending_txs))
    for (tx in sends) {
        val token = tokens.find { it.id == tx.tokenId }
        // No status yet shows as waiting.
        val statusText = when (statuses.value[tx.txHash]) {
            TxStatus.Confirmed -> stringResource(R.string.transaction_success)
            TxStatus.Failed -> stringResource(R.string.transaction_failed)
            TxStatus.NotFound -> stringResource(R.string.v2_tx_not_found_maybe)
            else -> stringResource(R.string.waiting_confirmation)
        }
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            // An unknown token falls back to 8 decimals and an empty symbol.
            var line = fmtAmount(tx.amount, token?.decimals ?: 8) + " " + (token?.symbol ?: "")
            // Dapp calls with amount "0" show only the dapp label.
            if (tx.dapp) line = stringResource(R.string.v2_wallet_dapp_tx) +
                (if (tx.amount != "0") " · " + line else "")
            line += " → " + tx.to.take(8) + "…" + tx.to.takeLast(6)
            Text(text = line, color = c.text, fontSize = 14.sp)
            Text(
                text = "$statusText · ${tx.txHash.take(10)}…${tx.txHash.takeLast(8)}",
                color = if (statuses.value[tx.txHash] == TxStatus.Failed) failedRed else c.hint,
                fontSize = 12.sp,
            )
        }
    }
}
