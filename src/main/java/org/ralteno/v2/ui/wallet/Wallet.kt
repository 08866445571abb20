package org.ralteno.v2.ui.wallet

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.math.RoundingMode
import kotlinx.coroutines.withTimeoutOrNull
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Token
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.settings.SettingsCard
import org.ralteno.v2.ui.theme.LocalRalteNoColors

val WalletBlue = Color(0xFF42A5F5)
const val FEE_CHANGED = "fee-changed"

fun fmtAmount(value: String?, scale: Int = 5): String {
    val v = value?.toBigDecimalOrNull() ?: return "--"
    // Truncates toward zero rather than rounding, so a shown balance never exceeds the real one:
    // "1.234567" becomes "1.23456", "2.50000" becomes "2.5". A zero value always prints as "0",
    // and null or non-numeric input prints "--".
    return v.setScale(scale, RoundingMode.DOWN).stripTrailingZeros().let { if (it.signum() == 0) "0" else it.toPlainString() }
}

fun walletError(
    context: Context,
    code: String?,
    feeSymbol: String = "BNB",
    balanceRes: Int = R.string.wallet_insufficient_balance,
): String = when (code) {
    null -> context.getString(R.string.error)
    "insufficient-balance" -> context.getString(balanceRes)
    "invalid-amount" -> context.getString(R.string.wallet_invalid_amount)
    "invalid-address" -> context.getString(R.string.wallet_invalid_address)
    "finished" -> context.getString(R.string.red_packet_all_claimed)
    "expired" -> context.getString(R.string.red_packet_expired)
    "already-claimed" -> context.getString(R.string.red_packet_already_claimed)
    "invalid-count" -> context.getString(R.string.red_packet_invalid_count)
    "amount-too-small" -> context.getString(R.string.amount_per_packet_too_small)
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

fun sendFailure(
    context: Context,
    code: String?,
    feeSymbol: String,
    balanceRes: Int = R.string.wallet_insufficient_balance,
): String {
    val message = walletError(context, code, feeSymbol, balanceRes)
    // A fee change is shown on its own, without the "transaction failed" wrapper used for every
    // other code.
    return if (code == FEE_CHANGED) message
    else context.getString(R.string.v2_transaction_failed_with, message)
}

fun nativeSymbol(token: Token?): String =
    RalteNo.core.walletTokens().firstOrNull { token != null && it.chainId == token.chainId && it.address == null }?.symbol ?: "BNB"

@Composable
fun WalletCard(cardBg: Color) {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val account = RalteNo.account ?: return
    // The token list is read once per composition and is not refreshed while the card stays shown.
    val tokens = remember { RalteNo.core.walletTokens() }
    var balances by remember { mutableStateOf<Map<String, String>?>(null) }
    LaunchedEffect(account) {
        // Gives up after 30 seconds. A timeout leaves an empty map, so every row shows "--" rather
        // than waiting forever.
        val loaded = withTimeoutOrNull(30_000L) { loadBalances(account) }
        Logx.d("balances loaded ${loaded?.size}")
        balances = (loaded ?: emptyList()).associate { it.tokenId to it.amount }
    }
    SettingsCard(cardBg) {
        for ((i, token) in tokens.withIndex()) {
            if (i != 0) DividerLine(c.line, start = 16.dp)
            val balance = balances?.get(token.id)?.let { fmtAmount(it) + (token.symbol?.let { s -> " $s" } ?: "") } ?: "--"
            val main = token.symbol ?: token.id
            // Native tokens have no address, so only the chain name is shown.
            val sub = token.address?.let { tokenChainName(token.chainId) + " · " + shortAddress(it) } ?: tokenChainName(token.chainId)
            SettingsRow(
                title = main,
                subtitle = sub,
                value = balance,
                onClick = { nav.openWalletTx(token) },
                trailingIcon = { c, modifier -> nav.IconChevron(c, modifier) },
            )
        }
    }
}
