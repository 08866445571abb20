/*
 * Compose screens for the wallet: a card that lists token balances grouped by chain, a receive
 * screen that shows the wallet address as a QR code, and a withdraw screen that quotes, confirms
 * and submits a send, with the string helpers they share. The withdraw screen keeps its inputs in
 * state holders, and it requotes an estimate whenever the token, address, amount or refresh
 * counter changes. The estimate's error code decides which field shows an error and whether the
 * confirm button is enabled. Confirming passes the captured estimate and those same state holders
 * to confirmWithdraw, which launches the send on RalteNo.scope. Once the hash state holds a value,
 * TxStatusDialog polls the chain for a final status. Core error codes become localized text
 * through walletError, and every amount is shown through fmtAmount, which truncates rather than
 * rounds.
 */
package org.ralteno.v2.ui.wallet

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.core.SendEstimate
import org.ralteno.v2.core.Token
import org.ralteno.v2.core.TxStatus
import org.ralteno.v2.core.WalletTx
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.MenuItem
import org.ralteno.v2.ui.common.ProgressDialog
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoMenu
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.UnderlineField
import org.ralteno.v2.ui.common.copyToClipboard
import org.ralteno.v2.ui.qr.qrBitmap
import org.ralteno.v2.ui.settings.SettingsCard
import org.ralteno.v2.ui.theme.FailedRed
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.theme.RalteNoColors

/**
 * Accent colour for the wallet action icons and labels and the withdraw screen's max link.
 */
val WalletBlue = Color(0xFF42A5F5)
/**
 * Error code shared by walletError and sendFailure, so both match the same string; sendFailure
 * shows this message without the "transaction failed" wrapper.
 */
const val FEE_CHANGED = "fee-changed"

/**
 * Parses a decimal string and truncates it toward zero to scale places, so a value is never shown
 * larger than it is. Null or unparseable input gives "--". A zero result gives a literal "0",
 * whatever scale the input had.
 */
fun fmtAmount(value: String?, scale: Int = 5): String {
    val v = value?.toBigDecimalOrNull() ?: return "--"
    // Examples at scale 5: "1.234567" becomes 1.23456; "2.50000000" becomes 2.5; "0.000001"
    // truncates to zero and shows "0"; "100" strips to 1E+2, which toPlainString prints as "100"
    // rather than in exponent form.
    return v.setScale(scale, RoundingMode.DOWN).stripTrailingZeros().let { if (it.signum() == 0) "0" else it.toPlainString() }
}

/**
 * Maps a core error code to localized text. feeSymbol fills in only the insufficient-gas message,
 * and balanceRes lets callers swap the insufficient-balance wording. A code with no branch is
 * returned verbatim, so any new core code still shows something, although untranslated.
 */
fun walletError(
    context: Context,
    code: String?,
    feeSymbol: String = "BNB",
    balanceRes: Int = R.string.wallet_insufficient_balance,
): String = when (code) {
    // A null code means no code was given, so a generic error string is shown.
    null -> context.getString(R.string.error)
    "insufficient-balance" -> context.getString(balanceRes)
    "invalid-amount" -> context.getString(R.string.wallet_invalid_amount)
    "invalid-address" -> context.getString(R.string.wallet_invalid_address)
    "finished" -> context.getString(R.string.red_packet_all_claimed)
    "expired" -> context.getString(R.string.red_packet_expired)
    "already-claimed" -> context.getString(R.string.red_packet_already_claimed)
    "invalid-count" -> context.getString(R.string.red_packet_invalid_count)
    "amount-too-small" -> context.getString(R.string.amount_per_packet_too_small)
    // Uses the constant rather than a literal, so this branch and the equality check in
    // sendFailure cannot drift apart.
    FEE_CHANGED -> context.getString(R.string.v2_fee_changed)
    "fee-too-high" -> context.getString(R.string.v2_packet_fee_too_high)
    "insufficient-gas" -> context.getString(R.string.v2_insufficient_gas, feeSymbol)
    "tx-timeout" -> context.getString(R.string.transaction_timeout)
    "tx-failed" -> context.getString(R.string.transaction_failed)
    "refunded" -> context.getString(R.string.v2_packet_refunded)
    "not-claimable" -> context.getString(R.string.v2_not_claimable)
    "not-refundable" -> context.getString(R.string.v2_not_refundable)
    else -> code
}

/**
 * Builds the text for a failed send: the walletError message wrapped in the "transaction failed
 * with" string. A fee-changed code is the exception and gets only the bare message.
 */
fun sendFailure(
    context: Context,
    code: String?,
    feeSymbol: String,
    balanceRes: Int = R.string.wallet_insufficient_balance,
): String {
    val message = walletError(context, code, feeSymbol, balanceRes)
    // A fee change is not a failed transaction, so it is not given the failure wrapper.
    return if (code == FEE_CHANGED) message
    else context.getString(R.string.v2_transaction_failed_with, message)
}

/**
 * A null token looks up a null chain id. Both overloads fall back to "BNB" when walletTokens has
 * no entry with that chain id and a null address.
 */
fun nativeSymbol(token: Token?): String = nativeSymbol(token?.chainId)

/** The symbol of the native coin of [chainId], which pays that chain's fees. */
fun nativeSymbol(chainId: Long?): String =
    RalteNo.core.walletTokens().firstOrNull { it.chainId == chainId && it.address == null }?.symbol ?: "BNB"

/**
 * Balance card for the settings screen. It composes nothing when there is no account.
 */
@Composable
fun WalletCard(cardBg: Color) {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val account = RalteNo.account ?: return
    // The token list is read once per composition, so tokens added later appear only after the
    // card leaves composition and comes back.
    val tokens = remember { RalteNo.core.walletTokens() }
    // Null means the balances are still loading; the content shows "…" for each token until this
    // is set.
    val balances = remember { mutableStateOf<Map<String, String?>?>(null) }
    // Keyed on the account, so a different account cancels the running load and starts a new one.
    LaunchedEffect(account) {
        // The load is given 30 s. On timeout, loaded is null and becomes an empty map, so every
        // row changes from "…" to "--" instead of waiting forever.
        val loaded = withTimeoutOrNull(30_000L) { loadBalances(account) }
        Logx.d("balances loaded ${loaded?.size}")
        // If loadBalances returns the same tokenId twice, associate keeps the last amount.
        balances.value = (loaded ?: emptyList()).associate { it.tokenId to it.amount }
    }
    SettingsCard(cardBg) { walletCardContent(tokens, balances, c, nav) }
}

// Clickable row: tinted icon followed by a label, both in the wallet blue.
@Composable
private fun WalletAction(icon: Int, label: String, modifier: Modifier, onClick: () -> Unit) =
    Row(modifier.fillMaxHeight().clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description, since the label next to it already names the
        // action.
        Image(painterResource(icon), null, Modifier.size(20.dp), colorFilter = ColorFilter.tint(WalletBlue))
        Spacer(Modifier.width(8.dp))
        Text(label, color = WalletBlue, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }

@Composable
private fun GreyButton(text: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = LocalRalteNoColors.current
    // The face colour does not change when the button is disabled; only the text switches to the
    // hint colour.
    val face = if (c.dark) Color(0xFF3A3A3C) else Color(0xFFE0E0E0)
    // The shadow comes before the background in the chain, so the shadow is drawn under the face.
    // Both use the same 2dp corner shape so their outlines match.
    Box(
        modifier
            .height(44.dp)
            .shadow(elevation = 2.dp, shape = RoundedCornerShape(2.dp))
            .background(face, RoundedCornerShape(2.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center) {
        Text(text, color = if (enabled) c.text else c.hint, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

// Shows the wallet address as a QR code and as text, with a button that copies it.
@Composable
fun ReceiveScreen() {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val ctx = LocalContext.current
    // Without an account, nothing is composed, so the toolbar and its back action are missing as
    // well.
    val account = RalteNo.account ?: return
    // The address and its QR bitmap are computed once and kept across recompositions, so the
    // bitmap is not rebuilt on every frame.
    val address = remember { account.walletAddress() }
    val qr = remember { qrBitmap(address).asImageBitmap() }
    var copied by remember { mutableStateOf(false) }
    // Reset the "copied" label after a short while.
    if (copied) LaunchedEffect(Unit) {
        // The effect is keyed on Unit and exists only while copied is true. Tapping again while
        // the label shows does not restart the 1.5 s delay, and the next tap after the reset
        // starts a new delay.
        delay(1500)
        copied = false
    }
    Column(Modifier.fillMaxSize().background(c.background)) {
        // The back lambda is remembered per navigator, so the toolbar gets the same instance on
        // each recomposition.
        RalteNoToolbar(stringResource(R.string.wallet_receive), onBack = remember(nav) { { nav.pop() } })
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(20.dp))
            Text(stringResource(R.string.v2_wallet_networks), color = c.text.copy(alpha = 0.7f), fontSize = 14.sp)
            Spacer(Modifier.height(16.dp))
            // The white box with 8dp padding keeps a light margin around the code in dark themes
            // too.
            Box(Modifier.background(Color.White).padding(8.dp)) {
                // Filtering is off, so the code's modules stay sharp-edged when the bitmap is
                // scaled to 180dp instead of blurring.
                Image(
                    bitmap = qr, contentDescription = null,
                    modifier = Modifier.size(180.dp), filterQuality = FilterQuality.None,
                )
            }
            Spacer(Modifier.height(28.dp))
            Text(stringResource(R.string.wallet_receive_address), color = c.text.copy(alpha = 0.7f), fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            // A monospace font centred across the full width makes the address easy to compare
            // character by character.
            Text(
                address, color = c.hint, fontSize = 14.sp,
                fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (c.dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F2))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            )
            Spacer(Modifier.height(28.dp))
            GreyButton(
                text = stringResource(if (copied) R.string.wallet_address_copied else R.string.wallet_copy_address),
                modifier = Modifier.fillMaxWidth(),
                onClick = remember(ctx) {
                    {
                        // The remembered lambda captures the copied delegate, so setting it here
                        // recomposes the button label.
                        copyToClipboard(ctx, address)
                        copied = true
                        Logx.i("wallet address copied")
                    }
                },
            )
            Spacer(Modifier.height(36.dp))
            Text(
                stringResource(R.string.v2_wallet_receive_warning),
                color = FailedRed, fontSize = 12.sp, textAlign = TextAlign.Center,
                lineHeight = 15.sp,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Withdraw form. Its inputs are held in state objects rather than plain locals because
 * confirmWithdraw takes the holders themselves, and it needs the ones the screen observes.
 */
@Composable
fun WithdrawScreen() {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    val account = RalteNo.account ?: return
    val tokens = remember { RalteNo.core.walletTokens() }
    val self = remember { account.walletAddress() }

    // The token, address and amount survive recreation through rememberSaveable. The menu, dialog,
    // progress and result flags use plain remember and reset instead.
    val tokenIdState = rememberSaveable { mutableStateOf(tokens.first().id) }
    var tokenId by tokenIdState
    val toState = rememberSaveable { mutableStateOf("") }
    var to by toState
    val amountState = rememberSaveable { mutableStateOf("") }
    var amount by amountState
    var picking by remember { mutableStateOf(false) }
    val confirmState = remember { mutableStateOf(false) }
    var confirm by confirmState
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    val failureState = remember { mutableStateOf<String?>(null) }
    var failure by failureState
    val hashState = remember { mutableStateOf<String?>(null) }
    val hash by hashState
    // The token is looked up by the saved id on each composition, so it always matches the current
    // selection.
    val token = tokens.first { it.id == tokenId }
    // Bumped to requote the estimate.
    val refreshState = remember { mutableIntStateOf(0) }
    val refresh by refreshState

    // Keyed on token, address, amount and the refresh counter. A change to any of them cancels the
    // running producer and starts a new quote, and the last value stays until the new one is
    // assigned.
    val estimate by produceState<SendEstimate?>(
        initialValue = null, tokenId, to, amount, refresh
    ) {
        // A 350 ms debounce, so typing quickly cancels earlier quotes before estimateSend is
        // called.
        delay(350)
        value = runCatching {
            // A blank address is replaced by the wallet's own address and a blank amount by "0",
            // so the balance and fee can be quoted before the form is filled in.
            account.estimateSend(
                tokenId,
                to.trim().ifBlank { self },
                amount.trim().ifBlank { "0" },
            )
        }.onFailure { Logx.w("estimate send failed", it) }.getOrNull()
    }

    // A local copy, so smart casts work on the delegated estimate in the checks below.
    val e = estimate
    // Each field shows an error only once the user has typed into it. The invalid-address code
    // goes to the address field, and every other code goes to the amount field.
    val addressError = to.isNotBlank() && e?.error == "invalid-address"
    val amountError = amount.isNotBlank() && e?.error != null && e.error != "invalid-address"
    // The confirm button needs both fields filled and an estimate with no error; a failed quote
    // leaves e null and keeps the button disabled.
    val valid = to.isNotBlank() && amount.isNotBlank() && e != null && e.error == null

    Column(Modifier.fillMaxSize().background(c.background)) {
        RalteNoToolbar(stringResource(R.string.wallet_withdraw), onBack = { nav.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            PendingSends(tokens)
            Spacer(Modifier.height(16.dp))
            Label(stringResource(R.string.wallet_withdraw_address))
            // Input is trimmed on every change, so pasted addresses lose surrounding whitespace.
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
                    // Choosing a token clears the amount, since the old value was entered in the
                    // previous token's units.
                    tokenId = t.id
                    amount = ""
                } })
            }
            // The balance comes from the estimate and shows "..." while no quote has arrived.
            Text(
                stringResource(R.string.wallet_balance_format, e?.let { fmtAmount(it.balance) } ?: "...", token.symbol),
                color = c.hint, fontSize = 12.sp,
            )

            Spacer(Modifier.height(16.dp))
            Label(stringResource(R.string.wallet_withdraw_amount))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only digits and dots are kept, so "1,5" becomes "15" and any letters are
                // dropped.
                UnderlineField(
                    amount, { amount = it.filter { c -> c.isDigit() || c == '.' } },
                    "0.0", Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                // Max fills in the estimate's max, truncated to the token's decimals. An
                // unparseable max turns into an empty field instead of "--".
                Text(stringResource(R.string.wallet_withdraw_max),
                    Modifier.clickable { e?.max?.let { amount = fmtAmount(it, token.decimals).takeIf { v -> v != "--" } ?: "" } }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    color = WalletBlue, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            // The fee symbol is taken from the estimate when there is one, otherwise from the
            // chain's native coin, and is used only by the insufficient-gas message.
            if (amountError) ErrorText(walletError(context, e?.error, e?.feeSymbol ?: nativeSymbol(token)))

            Spacer(Modifier.height(24.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(stringResource(R.string.wallet_withdraw_gas_fee), Modifier.weight(1f), color = c.text.copy(alpha = 0.7f), fontSize = 14.sp)
                // The fee is shown with 8 places, so small fees do not truncate to "0" the way
                // they would at the default scale of 5.
                Text(estimate?.let { "~" + fmtAmount(it.fee, 8) + " " + it.feeSymbol } ?: "...", color = c.text.copy(alpha = 0.7f), fontSize = 14.sp)
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(stringResource(R.string.wallet_withdraw_receive_amount), Modifier.weight(1f), color = c.text.copy(alpha = 0.7f), fontSize = 14.sp)
                // Whenever the estimate has an error or is missing, the receive line shows 0
                // rather than a stale or partial amount.
                val received = if (estimate?.error == null) estimate?.amount ?: "0" else "0"
                Text("${fmtAmount(received, token.decimals)} ${token.symbol}", color = c.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(24.dp))
            // Tapping only opens the confirmation dialog; nothing is sent until its OK is pressed.
            GreyButton(stringResource(R.string.wallet_withdraw_confirm), valid, Modifier.fillMaxWidth()) { confirm = true }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (confirm) {
        // The dialog shows the estimate's amount when there is one, and the typed text otherwise.
        val quoted = e?.amount ?: amount
        RalteNoDialog(
            { confirm = false },
            message = stringResource(R.string.wallet_withdraw_confirm_message, fmtAmount(quoted, token.decimals), token.symbol, to),
            confirm = stringResource(R.string.ok) to {
                // Without an estimate there is no fee to send, so OK does nothing and the dialog
                // stays open.
                if (e == null) return@to
                // The fee sent is the one from the estimate captured when the dialog was composed,
                // so the fee that was quoted is the fee that gets confirmed.
                confirmWithdraw(e, confirmState, sendingState, tokenIdState, account, toState, amountState,
                    hashState, context, token, refreshState, failureState)
            },
            negative = stringResource(R.string.cancel) to { confirm = false },
        )
    }

    // The progress dialog covers the screen while the sending flag is set.
    if (sending) ProgressDialog(stringResource(R.string.one_moment))

    // Both dismissing and OK clear the failure, which hides this dialog.
    failure?.let { message ->
        RalteNoDialog({ failure = null }, message = message,
            negative = stringResource(R.string.ok) to { failure = null })
    }

    // The send succeeded — follow it to confirmation.
    hash?.let { h ->
        TxStatusDialog(token.chainId, h) { nav.pop() }
    }
}

// Pending-sends section: polls the account for transaction statuses and lists each
// pending send with its amount, token and status.
@Composable
private fun PendingSends(tokens: List<Token>) {
    // Composes nothing without an account.
    val acc = RalteNo.account ?: return
    val c = LocalRalteNoColors.current

    // Sends are plain remembered state, so the list starts empty again whenever this section
    // re-enters composition.
    var sends by remember { mutableStateOf<List<WalletTx>>(emptyList()) }
    val statuses = remember { mutableStateOf<Map<String, TxStatus>>(emptyMap()) }

    // Poll pending sends and their statuses every 5 s.
    LaunchedEffect(Unit) {
        // The loop stops only when the effect is cancelled as the section leaves composition; the
        // delay below is where that cancellation takes effect.
        while (true) {
            // The pending-sends read runs on the IO dispatcher so it does not block the main
            // thread.
            val current = withContext(Dispatchers.IO) { loadPendingSends(acc) }
            // Logs only when the list goes from empty to non-empty, not on every poll.
            if (current.isNotEmpty() && sends.isEmpty()) Logx.i("pending sends " + current.size)
            // Sends are only ever added, never removed, so a tx that drops out of
            // loadPendingSends stays listed with its last status. distinctBy keeps the earlier
            // entry for a repeated hash.
            sends = (sends + current).distinctBy { it.txHash }
            // Sends that have already reached Confirmed or Failed are not queried again; all
            // others, including NotFound, are polled each round.
            for (tx in sends.filter {
                statuses.value[it.txHash] != TxStatus.Confirmed
                    && statuses.value[it.txHash] != TxStatus.Failed
            }) {
                // A failed status call keeps the previous status, and the send is tried again on
                // the next round.
                val status = runCatching { acc.txStatus(tx.chainId, tx.txHash) }
                    .onFailure { Logx.w("tx status failed", it) }.getOrNull()
                if (status != null) {
                    if (status == TxStatus.Confirmed || status == TxStatus.Failed) Logx.i("pending send $status")
                    // A new map is assigned instead of mutating the old one, so the state change
                    // is seen and the list recomposes.
                    statuses.value = statuses.value + (tx.txHash to status)
                }
            }
            delay(5000)
        }
    }

    // The section, including its label, is shown only once at least one send is known.
    if (sends.isEmpty()) return
    Spacer(Modifier.height(16.dp))
    Label(stringResource(R.string.v2_pending_txs))
    for (tx in sends) {
        // A send whose token is not in the list is shown with 8 decimals and no symbol.
        val token = tokens.find { it.id == tx.tokenId }
        // A send with no status yet, or still Pending, shows the waiting text.
        val statusText = when (statuses.value[tx.txHash]) {
            TxStatus.Confirmed -> stringResource(R.string.transaction_success)
            TxStatus.Failed -> stringResource(R.string.transaction_failed)
            TxStatus.NotFound -> stringResource(R.string.v2_tx_not_found_maybe)
            else -> stringResource(R.string.waiting_confirmation)
        }
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            var line = fmtAmount(tx.amount, token?.decimals ?: 8) + " " + (token?.symbol ?: "")
            // Dapp sends are labelled as such. The amount is left out only when it is exactly the
            // string "0".
            if (tx.dapp) line = stringResource(R.string.v2_wallet_dapp_tx) +
                (if (tx.amount != "0") " · " + line else "")
            // The recipient is shortened to its first 8 and last 6 characters around an ellipsis,
            // so a 42-character address such as 0x1234ab…cd…ef0123 prints as "0x1234ab…ef0123".
            line += " → " + tx.to.take(8) + "…" + tx.to.takeLast(6)
            Text(text = line, color = c.text, fontSize = 14.sp)
            // Only a failed send is shown in the error red.
            Text(
                text = "$statusText · ${tx.txHash.take(10)}…${tx.txHash.takeLast(8)}",
                color = if (statuses.value[tx.txHash] == TxStatus.Failed) FailedRed else c.hint,
                fontSize = 12.sp,
            )
        }
    }
}

/** Polls the transaction's status every 3 seconds, up to 60 times, until it is confirmed or failed. */
@Composable
fun TxStatusDialog(
    chainId: Long,
    hash: String,
    onDone: () -> Unit,
) {
    // Composes nothing without an account.
    val account = RalteNo.account ?: return
    // Starts at Pending, so the waiting text shows before the first status arrives.
    var status by remember { mutableStateOf(TxStatus.Pending) }
    // Keyed on the hash, so a new hash starts a new round of polling.
    LaunchedEffect(hash) {
        repeat(60) {
            // A failed call keeps the last status and counts as one of the 60 attempts.
            runCatching { account.txStatus(chainId, hash) }
                .onFailure { Logx.w("tx status failed", it) }
                .onSuccess { status = it }
            // On a final status the effect returns at once, without waiting for the next delay.
            if (status == TxStatus.Confirmed || status == TxStatus.Failed) {
                Logx.i("tx ${status}")
                return@LaunchedEffect
            }
            // 60 rounds at 3 s each stop after about three minutes; after that, the dialog keeps
            // showing the last status until it is closed.
            delay(3_000)
        }
    }
    // Any status other than Confirmed or Failed, NotFound included, shows the waiting text.
    val statusLine =
        when (status) {
            TxStatus.Confirmed -> stringResource(R.string.transaction_success)
            TxStatus.Failed -> stringResource(R.string.transaction_failed)
            else -> stringResource(R.string.waiting_confirmation)
        }
    // Dismissing and OK both call onDone, so either one closes the withdraw flow the same way.
    RalteNoDialog(
        onDismiss = onDone,
        title = stringResource(R.string.v2_withdraw_submitted),
        message = "$statusLine\n\n${hash.take(10)}…${hash.takeLast(8)}",
        confirm = stringResource(R.string.ok) to onDone,
    )
}

// Small text helpers used for labels and error messages in the wallet UI.

@Composable private fun Label(text: String) =
    Text(text, color = LocalRalteNoColors.current.text.copy(alpha = 0.7f), fontSize = 14.sp, modifier = Modifier.padding(bottom = 4.dp))

/**
 * The red is a fixed color rather than one from LocalRalteNoColors, so error text stays the same
 * in every theme, spaced 4dp below whatever precedes it.
 */
@Composable private fun ErrorText(text: String) =
    Text(text, color = FailedRed, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))

// Wallet card content: the token list grouped by chain, with each token's balance,
// followed by the receive and withdraw actions.
@Composable
private fun walletCardContent(
    tokens: List<Token>,
    balances: MutableState<Map<String, String?>?>,
    colors: RalteNoColors,
    nav: Navigator,
) {
    // groupBy keeps the order in which chains first appear in the token list, so groups are shown
    // in that order.
    val byChain = tokens.groupBy { it.chainName }

    // Token list
    byChain.entries.forEachIndexed { groupIndex, (chainName, chainTokens) ->
        if (groupIndex > 0) {
            // A divider is drawn only between groups, never above the first one.
            Box(
                Modifier.fillMaxWidth().height(0.5.dp).background(colors.divider),
            )
        }
        Text(
            text       = chainName,
            color      = colors.hint,
            fontSize   = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier   = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 2.dp),
        )
        // Each token gets a fixed 40dp row with its symbol on the left and its balance on the
        // right.
        chainTokens.forEach { token ->
            Row(
                modifier           = Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 16.dp),
                verticalAlignment  = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text      = token.symbol,
                    color     = colors.text,
                    fontSize  = 16.sp,
                    modifier  = Modifier.weight(1f),
                )
                // Balances are null until loaded; show an ellipsis meanwhile
                val formatted = balances.value?.let { fmtAmount(it[token.id]) } ?: "…"
                // A token that is missing from the loaded map gets "--", since fmtAmount receives
                // null for it.
                Text(
                    text       = formatted,
                    color      = colors.text,
                    fontSize   = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
    }

    // Action bar
    Box(
        Modifier.fillMaxWidth().height(0.5.dp).background(colors.divider),
    )
    // The action bar is split into two equal halves by weight, with a short divider between them.
    Row(
        modifier             = Modifier.fillMaxWidth().height(52.dp),
        verticalAlignment    = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Each action pushes its screen onto the navigator, so back returns to the card.
        WalletAction(
            icon   = R.drawable.ic_qr_code,
            label  = stringResource(R.string.wallet_receive),
            modifier = Modifier.weight(1f),
            onClick = { nav.push(Screen.Receive) },
        )
        // Vertical divider
        Box(
            modifier = Modifier
                .width(0.5.dp)
                .height(24.dp)
                .background(colors.divider),
        )
        WalletAction(
            icon   = R.drawable.ic_send_white_24dp,
            label  = stringResource(R.string.wallet_withdraw),
            modifier = Modifier.weight(1f),
            onClick = { nav.push(Screen.Withdraw) },
        )
    }
}

/**
 * Accessors for the withdraw screen's state holders. They let helpers outside the composable read
 * and write the same state the screen observes.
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

private fun readWithdrawEstimate(estimateState: State<SendEstimate>): SendEstimate {
    return estimateState.value
}

// Confirm handler: closes the dialog, marks the screen as sending and launches the withdrawal.
private fun confirmWithdraw(
    e: SendEstimate,
    confirmState: MutableState<Boolean>,
    sendingState: MutableState<Boolean>,
    tokenIdState: MutableState<String>,
    account: RalteNoAccount,
    toState: MutableState<String>,
    amountState: MutableState<String>,
    hashState: MutableState<String?>,
    context: Context,
    token: Token,
    refreshState: MutableIntState,
    failureState: MutableState<String?>,
) {
    // The confirmation dialog is closed before the sending flag is set, so the two dialogs never
    // show together.
    writeWithdrawConfirm(confirmState, false)
    writeWithdrawSending(sendingState, true)
    // The token id is read at confirm time, so the log names the token being sent.
    Logx.i("withdraw " + readWithdrawTokenId(tokenIdState))
    // The fee is read once, before launch, so later estimate updates do not change this send.
    val fee = e.fee
    // The send runs asynchronously on RalteNo.scope, so this function returns before the
    // withdrawal finishes.
    RalteNo.scope.launch {
        // The state holders themselves are passed, not their values, so the launched coroutine
        // reads and writes the same state the withdraw screen observes.
        withdrawSend(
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
    }
}
