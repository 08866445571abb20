package org.ralteno.v2.ui.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.SendEstimate
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.common.MenuItem
import org.ralteno.v2.ui.common.ProgressDialog
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoMenu
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.UnderlineField
import org.ralteno.v2.ui.theme.LocalRalteNoColors

private val WalletBlue = Color(0xFF42A5F5)

@Composable
fun WithdrawScreen() {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    // With no account nothing is drawn.
    val account = RalteNo.account ?: return
    val tokens = remember { RalteNo.core.walletTokens() }
    val self = remember { account.walletAddress() }

    // The tokens list must not be empty: first() throws on an empty list.
    var tokenId by rememberSaveable { mutableStateOf(tokens.first().id) }
    var to by rememberSaveable { mutableStateOf("") }
    var amount by rememberSaveable { mutableStateOf("") }
    var picking by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    var hash by remember { mutableStateOf<String?>(null) }
    // Throws if a restored tokenId is no longer in the tokens list.
    val token = tokens.first { it.id == tokenId }
    // Bumped to requote the estimate.
    var refresh by remember { mutableIntStateOf(0) }

    val estimate by produceState<SendEstimate?>(
        initialValue = null, tokenId, to, amount, refresh
    ) {
        // produceState restarts whenever tokenId, to, amount or refresh changes and cancels the
        // running block, so this delay debounces typing: only input left alone for 350 ms gets
        // quoted.
        delay(350)
        // Any thrown error leaves the estimate null, which shows "..." and keeps the confirm
        // button disabled.
        value = runCatching {
            // A blank address falls back to the wallet's own address and a blank amount to "0", so
            // balance and fee can be quoted before the form is filled.
            account.estimateSend(
                tokenId,
                to.trim().ifBlank { self },
                amount.trim().ifBlank { "0" },
            )
        }.onFailure { Logx.w("estimate send failed", it) }.getOrNull()
    }

    val e = estimate
    val addressError = to.isNotBlank() && e?.error == "invalid-address"
    // Every estimate error other than "invalid-address" is shown under the amount, and only once
    // an amount is typed.
    val amountError = amount.isNotBlank() && e?.error != null && e.error != "invalid-address"
    // Sending needs both fields filled and an estimate with no error.
    val valid = to.isNotBlank() && amount.isNotBlank() && e != null && e.error == null

    Column(Modifier.fillMaxSize().background(c.background)) {
        RalteNoToolbar(stringResource(R.string.wallet_withdraw), onBack = { nav.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            PendingSends(tokens)
            Spacer(Modifier.height(16.dp))
            Label(stringResource(R.string.wallet_withdraw_address))
            UnderlineField(to, { to = it.trim() }, "0x...", Modifier.fillMaxWidth())
            if (addressError) ErrorText(walletError(context, e?.error))

            Spacer(Modifier.height(20.dp))
            Label(stringResource(R.string.wallet_withdraw_token))
            Box {
                Row(Modifier.fillMaxWidth().clickable { picking = true }.padding(horizontal = 8.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.v2_token_with_chain, token.symbol, token.chainName), Modifier.weight(1f), color = c.text, fontSize = 16.sp)
                    Image(painterResource(R.drawable.ic_dropdown), null, Modifier.size(20.dp), colorFilter = ColorFilter.tint(c.hint))
                }
                RalteNoMenu(picking, { picking = false }, tokens.map { t -> MenuItem(stringResource(R.string.v2_token_with_chain, t.symbol, t.chainName)) {
                    tokenId = t.id
                    // The amount is cleared on a token change because the old value was entered
                    // for another token.
                    amount = ""
                } })
            }
            Text(
                stringResource(R.string.wallet_balance_format, e?.let { fmtAmount(it.balance) } ?: "...", token.symbol),
                color = c.hint, fontSize = 12.sp,
            )

            Spacer(Modifier.height(16.dp))
            Label(stringResource(R.string.wallet_withdraw_amount))
            Row(verticalAlignment = Alignment.CenterVertically) {
                UnderlineField(
                    amount, { amount = it.filter { c -> c.isDigit() || c == '.' } },
                    "0.0", Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                Text(stringResource(R.string.wallet_withdraw_max),
                    Modifier.clickable { e?.max?.let { amount = fmtAmount(it, token.decimals).takeIf { v -> v != "--" } ?: "" } }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    color = WalletBlue, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            if (amountError) ErrorText(walletError(context, e?.error, e?.feeSymbol ?: nativeSymbol(token)))

            Spacer(Modifier.height(24.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(stringResource(R.string.wallet_withdraw_gas_fee), Modifier.weight(1f), color = c.text.copy(alpha = 0.7f), fontSize = 14.sp)
                Text(estimate?.let { "~" + fmtAmount(it.fee, 8) + " " + it.feeSymbol } ?: "...", color = c.text.copy(alpha = 0.7f), fontSize = 14.sp)
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(stringResource(R.string.wallet_withdraw_receive_amount), Modifier.weight(1f), color = c.text.copy(alpha = 0.7f), fontSize = 14.sp)
                // Shows 0 whenever the estimate carries an error, even if it still has an amount.
                val received = if (estimate?.error == null) estimate?.amount ?: "0" else "0"
                Text("${fmtAmount(received, token.decimals)} ${token.symbol}", color = c.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(24.dp))
            GreyButton(stringResource(R.string.wallet_withdraw_confirm), valid, Modifier.fillMaxWidth()) { confirm = true }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (confirm) {
        // Before any estimate arrives, the dialog shows the typed text.
        val quoted = e?.amount ?: amount
        RalteNoDialog(
            { confirm = false },
            message = stringResource(R.string.wallet_withdraw_confirm_message, fmtAmount(quoted, token.decimals), token.symbol, to),
            positive = stringResource(R.string.cancel) to { confirm = false },
            negative = stringResource(R.string.ok) to {
                // With no estimate, OK does nothing and the dialog stays open.
                if (e == null) return@to
                sending = true
                // The send uses the address, chain and amount from the estimate captured when the
                // dialog was composed, not the raw fields, so what was quoted is what gets sent.
                account.withdraw(tokenId, e.address, e.chainId, e.amount) { h, ex ->
                    confirm = false
                    sending = false
                    // Both the dialog and the progress overlay are closed before the outcome is
                    // handled, so only one dialog shows at a time.
                    when {
                        ex != null -> failure = walletError(context, ex.message)
                        h == null -> failure = walletError(context, "failed")
                        else -> {
                            hash = h
                            // Requotes, so the shown balance reflects the send.
                            refresh++
                        }
                    }
                }
            },
        )
    }

    if (sending) ProgressDialog(stringResource(R.string.one_moment))

    failure?.let { message ->
        RalteNoDialog({ failure = null }, message = message,
            negative = stringResource(R.string.ok) to { failure = null })
    }

    // The send succeeded — follow it to confirmation.
    hash?.let { h ->
        TxStatusDialog(token.chainId, h) { nav.pop() }
    }
}
