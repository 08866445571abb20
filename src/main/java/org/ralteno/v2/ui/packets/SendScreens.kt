package org.ralteno.v2.ui.packets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Chat
import org.ralteno.v2.core.SendEstimate
import org.ralteno.v2.core.Token
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.common.MenuItem
import org.ralteno.v2.ui.common.ProgressDialog
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoMenu
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.UnderlineField
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.theme.FailedRed
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.wallet.fmtAmount
import org.ralteno.v2.ui.wallet.walletError

// The screens that send a transfer (1:1 chats) or a red packet (groups) into a chat: token,
// amount and note or greeting and count, the estimate with its fee, a confirmation, then the send.

@Composable
private fun sendColors(): SendColors {
    val c = LocalRalteNoColors.current
    return SendColors(
        page = if (c.dark) Color.Black else Color(0xFFF2F2F7),
        card = if (c.dark) Color(0xFF1C1C1E) else Color.White,
        text = c.text, hint = c.hint, divider = c.divider,
    )
}

/** Quotes the send whenever one of [keys] changes, after 350 ms without a change; null while
 *  quoting or when the quote failed. */
@Composable
private fun rememberEstimate(vararg keys: Any?, quote: suspend () -> SendEstimate): SendEstimate? =
    produceState<SendEstimate?>(null, *keys) {
        delay(350)
        value = runCatching { quote() }.onFailure { Logx.w("estimate failed", it) }.getOrNull()
    }.value

/** The white card holding the form rows, each row below the first under a divider. */
@Composable
private fun SendCard(colors: SendColors, content: @Composable ColumnScope.() -> Unit) =
    Column(
        Modifier.padding(16.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(colors.card).padding(horizontal = 16.dp, vertical = 8.dp),
        content = content,
    )

@Composable
private fun Divider(colors: SendColors) =
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(colors.divider))

@Composable
private fun Label(text: String, colors: SendColors) =
    Text(text, color = colors.hint, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))

/** The token picker: the chosen token with its chain, a menu of [tokens] on tap, and the balance
 *  from the estimate. Picking another token clears [amount]. */
@Composable
private fun TokenRow(colors: SendColors, tokens: List<Token>, token: Token, tokenId: MutableState<String>,
                     amount: MutableState<String>, estimate: SendEstimate?) {
    var picking by remember { mutableStateOf(false) }
    Label(stringResource(R.string.transfer_token), colors)
    Box {
        Row(Modifier.fillMaxWidth().clickable { picking = true }.padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.v2_token_with_chain, token.symbol, token.chainName), Modifier.weight(1f),
                color = colors.text, fontSize = 16.sp)
            Image(painterResource(R.drawable.ic_dropdown), stringResource(R.string.select_token), Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(colors.hint))
        }
        RalteNoMenu(picking, { picking = false }, tokens.map { t ->
            MenuItem(stringResource(R.string.v2_token_with_chain, t.symbol, t.chainName)) {
                tokenId.value = t.id
                amount.value = ""
            }
        })
    }
    Text(stringResource(R.string.wallet_balance_format, estimate?.let { fmtAmount(it.balance) } ?: "...", token.symbol),
        color = colors.hint, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
}

/** The amount field with Max (the estimate's maximum) and the estimate's error under it. */
@Composable
private fun AmountRow(colors: SendColors, label: String, token: Token, amount: MutableState<String>,
                      estimate: SendEstimate?, balanceRes: Int, accent: Color) {
    val context = LocalContext.current
    Label(label, colors)
    Row(verticalAlignment = Alignment.CenterVertically) {
        UnderlineField(amount.value, { v -> amount.value = v.filter { it.isDigit() || it == '.' } }, "0.0",
            Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        Text(stringResource(R.string.wallet_withdraw_max),
            Modifier.clickable { estimate?.max?.let { amount.value = fmtAmount(it, token.decimals).takeIf { v -> v != "--" } ?: "" } }
                .padding(start = 16.dp, top = 12.dp, bottom = 12.dp),
            color = accent, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
    // An error is shown only once an amount is typed.
    if (amount.value.isNotBlank() && estimate?.error != null) {
        Text(walletError(context, estimate.error, estimate.feeSymbol, balanceRes), color = FailedRed, fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp))
    }
}

/** The estimated network fee in the chain's own coin. */
@Composable
private fun FeeRow(colors: SendColors, estimate: SendEstimate?) =
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text(stringResource(R.string.v2_estimated_gas_fee), Modifier.weight(1f), color = colors.hint, fontSize = 14.sp)
        Text(estimate?.let { "~" + fmtAmount(it.fee, 8) + " " + it.feeSymbol } ?: "...", color = colors.hint, fontSize = 14.sp)
    }

@Composable
private fun SendButton(text: String, color: Color, enabled: Boolean, onClick: () -> Unit) =
    Box(
        Modifier.padding(horizontal = 40.dp, vertical = 8.dp).fillMaxWidth().height(50.dp)
            .clip(RoundedCornerShape(8.dp)).background(if (enabled) color else color.copy(alpha = 0.4f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }

/** The confirmation, the progress while sending and the failure of a send. */
@Composable
private fun SendDialogs(confirm: MutableState<Boolean>, question: String, button: String, sendingText: String,
                        sending: MutableState<Boolean>, failure: MutableState<String>, send: () -> Unit) {
    if (confirm.value) RalteNoDialog(
        onDismiss = { confirm.value = false },
        message = question,
        confirm = button to { confirm.value = false; send() },
        negative = stringResource(R.string.cancel) to { confirm.value = false },
    )
    if (sending.value) ProgressDialog(sendingText)
    // An empty failure means none.
    failure.value.takeIf { it.isNotEmpty() }?.let {
        RalteNoDialog(onDismiss = { failure.value = "" }, title = stringResource(R.string.error), message = it,
            confirm = stringResource(R.string.ok) to { failure.value = "" })
    }
}

/** Sends a transfer to the other side of the 1:1 chat [chatId]. */
@Composable
fun SendTransferScreen(chatId: Int) {
    val nav = LocalNav.current
    val context = LocalContext.current
    // With no account nothing is drawn.
    val account = RalteNo.account ?: return
    val colors = sendColors()
    // Transfers are packets of one share, so only the tokens offered for packets are listed.
    val tokens = remember { RalteNo.core.walletTokens().filter { it.packets } }
    val tokenId = remember { mutableStateOf(tokens.first().id) }
    val amount = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val refresh: MutableIntState = remember { mutableIntStateOf(0) }
    val confirm = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf("") }
    val token = tokens.first { it.id == tokenId.value }
    val chat = coreQuery<Chat?>(null, chatId) { account.chat(chatId) }.value
    val estimate = rememberEstimate(tokenId.value, amount.value, refresh.intValue) {
        account.estimateTransfer(chatId, tokenId.value, amount.value.trim().ifBlank { "0" })
    }
    val valid = amount.value.isNotBlank() && estimate != null && estimate.error == null

    Column(Modifier.fillMaxSize().background(colors.page)) {
        RalteNoToolbar(stringResource(R.string.send_transfer), onBack = { nav.pop() })
        Column(Modifier.verticalScroll(rememberScrollState())) {
            SendCard(colors) {
                Text(stringResource(R.string.transfer_to, chat?.name ?: ""), color = colors.text, fontSize = 16.sp,
                    modifier = Modifier.padding(vertical = 10.dp))
                Divider(colors)
                TokenRow(colors, tokens, token, tokenId, amount, estimate)
                Divider(colors)
                AmountRow(colors, stringResource(R.string.transfer_amount), token, amount, estimate,
                    R.string.transfer_insufficient_balance, TransferOrange)
                Spacer(Modifier.height(12.dp))
                UnderlineField(note.value, { note.value = it }, stringResource(R.string.transfer_note_placeholder),
                    Modifier.fillMaxWidth())
                FeeRow(colors, estimate)
            }
            Text(stringResource(R.string.v2_transfer_refund_hint), color = colors.hint, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp))
            SendButton(stringResource(R.string.transfer_send_button), TransferOrange, valid) { confirm.value = true }
        }
    }
    SendDialogs(confirm, stringResource(R.string.confirm_send_transfer), stringResource(R.string.transfer_send_button),
        stringResource(R.string.v2_transfer_sending), sending, failure) {
        // The fee is the one quoted when the dialog was confirmed; without a quote nothing is sent.
        val e = estimate ?: return@SendDialogs
        sending.value = true
        // On the app's scope, so leaving the screen does not cut a send short.
        RalteNo.scope.launch {
            sendTransferFromScreen(account, chatId, e.fee, tokenId, amount, note, context, nav, e, refresh, failure, sending)
        }
    }
}

/** Sends a red packet of a number of shares into the group [chatId]. */
@Composable
fun SendRedPacketScreen(chatId: Int) {
    val nav = LocalNav.current
    val context = LocalContext.current
    // With no account nothing is drawn.
    val account = RalteNo.account ?: return
    val colors = sendColors()
    val tokens = remember { RalteNo.core.walletTokens().filter { it.packets } }
    val tokenId = remember { mutableStateOf(tokens.first().id) }
    val amount = remember { mutableStateOf("") }
    val countText = remember { mutableStateOf("1") }
    val greeting = remember { mutableStateOf("") }
    val refresh: MutableIntState = remember { mutableIntStateOf(0) }
    val confirm = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf("") }
    val token = tokens.first { it.id == tokenId.value }
    // A blank or unreadable count is 0, which the estimate refuses as invalid-count.
    val count = countText.value.toIntOrNull() ?: 0
    val estimate = rememberEstimate(tokenId.value, amount.value, count, refresh.intValue) {
        account.estimatePacket(tokenId.value, amount.value.trim().ifBlank { "0" }, count)
    }
    val valid = amount.value.isNotBlank() && estimate != null && estimate.error == null

    Column(Modifier.fillMaxSize().background(colors.page)) {
        RalteNoToolbar(stringResource(R.string.send_red_packet), onBack = { nav.pop() }, background = Coral)
        Column(Modifier.verticalScroll(rememberScrollState())) {
            SendCard(colors) {
                TokenRow(colors, tokens, token, tokenId, amount, estimate)
                Divider(colors)
                AmountRow(colors, stringResource(R.string.red_packet_total_amount), token, amount, estimate,
                    R.string.red_packet_insufficient_balance, Coral)
                Spacer(Modifier.height(8.dp))
                Divider(colors)
                Label(stringResource(R.string.red_packet_count_label), colors)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UnderlineField(countText.value, { v -> countText.value = v.filter { it.isDigit() } }, "1",
                        Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    Text(stringResource(R.string.red_packet_count_unit), color = colors.hint, fontSize = 14.sp,
                        modifier = Modifier.padding(start = 12.dp))
                }
                Spacer(Modifier.height(12.dp))
                UnderlineField(greeting.value, { greeting.value = it }, stringResource(R.string.red_packet_greeting_default),
                    Modifier.fillMaxWidth())
                FeeRow(colors, estimate)
            }
            SendButton(stringResource(R.string.red_packet_send_button), Coral, valid) { confirm.value = true }
        }
    }
    SendDialogs(confirm, stringResource(R.string.confirm_send_red_packet), stringResource(R.string.red_packet_confirm_send),
        stringResource(R.string.red_packet_sending), sending, failure) {
        val e = estimate ?: return@SendDialogs
        sending.value = true
        RalteNo.scope.launch {
            sendRedPacketFromScreen(account, chatId, count, e.fee, tokenId, amount, greeting, context, nav, e, refresh, failure, sending)
        }
    }
}
