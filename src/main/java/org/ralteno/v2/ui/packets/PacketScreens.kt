/*
 * Compose screens for one packet message: a transfer detail screen, a red packet claim screen and
 * a red packet detail screen. Each screen looks up the message by id through the signed-in
 * account, reads its packet, and renders from the packet's status: state, claim and refund flags,
 * counts, amounts and records. Claim and refund taps set a progress flag and launch the work in a
 * coroutine scope remembered by the composable. They hand the MutableState objects to helpers, and
 * the helpers report progress and failure back into the UI through those objects. Error dialogs
 * are drawn outside the main column so they overlay whatever content is present.
 */
package org.ralteno.v2.ui.packets

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Chat
import org.ralteno.v2.core.Message
import org.ralteno.v2.core.Packet
import org.ralteno.v2.core.PacketState
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.Avatar
import org.ralteno.v2.ui.common.ProgressDialog
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.wallet.fmtAmount

/**
 * Formats epoch milliseconds with a medium date and a short time in the device's default locale.
 * Used for expiry and transfer times.
 */
private fun dateTime(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

/**
 * Amount left in the packet, computed with BigDecimal so decimal strings do not lose precision.
 * For example, amount "10" and claimed "3.5" give 6.5, formatted through fmtAmount.
 */
private fun remaining(packet: Packet): String {
    // A string that does not parse counts as zero instead of throwing. An unparseable total and
    // claimed amount therefore show as "0".
    val total = packet.amount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    val claimed = packet.status.claimedAmount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    return fmtAmount((total - claimed).toPlainString())
}

/** The message carrying this packet, or null when no account is signed in. */
@Composable
private fun rememberPacketMessage(msgId: Int): Message? {
    // With no signed-in account the function returns before any query or refresh is started.
    val account = RalteNo.account ?: return null
    // The message is loaded through coreQuery keyed by msgId, so a different id loads a different
    // message.
    val state = coreQuery(null, msgId) { account.message(msgId) }
    // Refresh the packet's state whenever the message id changes.
    LaunchedEffect(msgId) { refreshPacket(msgId) }
    // Null until the query yields a message; callers render no packet content while this is null.
    return state.value
}

/**
 * Progress text that advances over time: step 0 at first, step 1 after 2.5 s, and step 2 after a
 * further 3.5 s (6 s in total). It then stays on the last text.
 */
@Composable
private fun claimProgressText(): String {
    // The step lives in remember and the effect is keyed on Unit. Each time the progress dialog
    // enters composition, the sequence restarts from the first text.
    val step = remember { mutableStateOf(0) }
    LaunchedEffect(Unit) {
        delay(2500)
        step.value = 1
        delay(3500)
        step.value = 2
    }
    // The step indexes a three-entry list, so values 0 to 2 are the only valid ones; the effect
    // never sets anything higher.
    return stringResource(
        listOf(
            R.string.pending_confirmation,
            R.string.transaction_submitted,
            R.string.waiting_confirmation,
        )[step.value],
    )
}

/**
 * Progress dialog showing the timed claim text; shown by both claim screens while their claiming
 * flag is set.
 */
@Composable
private fun ClaimProgress() = ProgressDialog(claimProgressText())

/** Whose packet this is, for the [packetTitle]: the sender name, or the account's own
 *  name for packets of this account (null when that name is blank). */
@Composable
private fun ownerName(m: Message, p: Packet): String? {
    // Without an account the sender name is used for every packet.
    val account = RalteNo.account
        ?: return m.senderName
    if (!p.mine) return m.senderName
    // account.info() is called both for the starting value and as the loader. A name is available
    // in the first composition without waiting for the query.
    val info = coreQuery(account.info()) { account.info() }.value
    // A blank own name becomes null, which makes packetTitle fall back to the plain packet title.
    return info.name.takeUnless { it.isBlank() }
}

/**
 * Title for a packet: the sender format with [name], or the plain packet title
 * when no name is known.
 */
@Composable
private fun packetTitle(name: String?): String =
    name?.let { stringResource(R.string.red_packet_sender_format, it) }
        ?: stringResource(R.string.red_packet)

// Refund bar: a tap asks for confirmation, then the refund runs while a progress
// dialog shows; a failure message is shown in its own dialog.
@Composable
private fun RefundAction(msgId: Int, p: Packet, color: Color) {
    // Context is captured here and forwarded so the refund coroutine can build failure text
    // outside composition.
    val context = LocalContext.current
    val account = RalteNo.account ?: return
    val scope = rememberCoroutineScope()
    // Each state is kept both as a MutableState object and as a delegated variable. The composable
    // reads the variable, while refundActionClick gets the object and can write to it after this
    // composition ends.
    val askState = remember { mutableStateOf(false) }
    var ask by askState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val failureState = remember { mutableStateOf<String?>(null) }
    var failure by failureState

    // The whole 48 dp bar is the tap target and only opens the confirmation; the refund itself
    // starts from the dialog's confirm action.
    Box(
        Modifier.padding(horizontal = 40.dp).fillMaxWidth().height(48.dp)
            .clip(RoundedCornerShape(8.dp)).background(color)
            .clickable { ask = true },
        contentAlignment = Alignment.Center,
    ) {
        Text(stringResource(R.string.v2_refund), color = Color.White, fontSize = 17.sp,
            fontWeight = FontWeight.Bold)
    }

    // The confirmation names what would come back: remaining(p) plus the packet symbol, e.g. "6.5
    // USDT" for a 10-unit packet with 3.5 claimed.
    if (ask) RalteNoDialog(
        onDismiss = { ask = false },
        message = stringResource(R.string.v2_refund_confirm, remaining(p), p.symbol),
        confirm = stringResource(R.string.v2_refund) to {
            // The states themselves are passed so the refund code can close the confirmation,
            // toggle the progress dialog and report a failure from inside its coroutine.
            refundActionClick(msgId, scope, askState, busyState, account, context, failureState, p)
        },
        negative = stringResource(R.string.cancel) to { ask = false },
    )
    // Driven by busyState, which refundActionClick sets to true and runRefund receives along with
    // the failure state.
    if (busy) ProgressDialog(message = stringResource(R.string.v2_refunding))
    // Dismissing or pressing OK both clear the failure, which removes the dialog.
    failure?.let {
        RalteNoDialog(onDismiss = { failure = null },
            title = stringResource(R.string.error), message = it,
            confirm = stringResource(R.string.ok) to { failure = null })
    }
}

/**
 * Writes the confirmation flag through the state object.
 */
private fun setRefundAsk(ask: MutableState<Boolean>, value: Boolean) { ask.value = value }
/**
 * Writes the refund progress flag through the state object.
 */
private fun setRefundBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

// Closes the confirmation, marks the action busy and starts the refund in the background.
private fun refundActionClick(
    msgId: Int,
    scope: CoroutineScope,
    ask: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    account: RalteNoAccount,
    context: Context,
    failure: MutableState<String?>,
    p: Packet,
) {
    // The confirmation is closed before the busy flag is set, so the confirmation and progress
    // dialogs are not shown together.
    setRefundAsk(ask, false)
    setRefundBusy(busy, true)
    Logx.i("refund packet $msgId")
    // The scope comes from rememberCoroutineScope in RefundAction, so the refund coroutine is
    // cancelled if that composable leaves composition.
    scope.launch {
        runRefund(account, msgId, busy, failure, context, p)
    }
}

@Composable
private fun ExpiryLine(p: Packet, color: Color) {
    // Shown only when an expiry time exists and the packet is still Open. Packets that are
    // finished, refunded, expired or failed get no expiry line.
    val expires = p.status.expiresAt ?: return
    if (p.status.state != PacketState.Open) return
    Text(
        text = stringResource(R.string.v2_expires_at, dateTime(expires)),
        color = color,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
fun TransferInfoScreen(msgId: Int) {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    // Nothing is rendered without a signed-in account.
    val account = RalteNo.account ?: return
    val m = rememberPacketMessage(msgId)
    val p = m?.packet
    val scope = rememberCoroutineScope()
    val claiming = remember { mutableStateOf(false) }
    val failureState = remember { mutableStateOf<String?>(null) }
    var failure by failureState
    // Claimable only when the status allows it and the packet is not the account's own. This flag
    // picks the toolbar title and decides whether the receive button appears.
    val claim = p != null && p.status.canClaim && !p.mine

    // Page background: black in dark mode, light grey otherwise.
    Column(Modifier.fillMaxSize().background(if (c.dark) Color.Black else Color(0xFFF2F2F7))) {
        RalteNoToolbar(stringResource(if (claim) R.string.claim_transfer else R.string.transfer_detail),
                        onBack = { nav.pop() })
        if (m != null && p != null) {
            // Status icon + sentence
            val (iconRes, iconTint, statusText) = when (p.status.state) {
                // A failed transfer shows the packet's own status text, or an empty sentence when
                // statusText returns null.
                PacketState.Failed -> Triple(R.drawable.ic_error, Color(0xFFFF3B30), p.statusText(context) ?: "")
                PacketState.Refunded -> Triple(R.drawable.ic_time, Color(0xFF8E8E93), stringResource(R.string.v2_transfer_status_refunded))
                PacketState.Expired -> Triple(R.drawable.ic_time, Color(0xFF8E8E93), stringResource(R.string.v2_transfer_status_expired))
                PacketState.Finished -> Triple(R.drawable.ic_check_circle, Color(0xFF17C660),
                    stringResource(if (p.mine) R.string.transfer_status_claimed_by_receiver else R.string.transfer_status_claimed_by_me))
                else -> if (p.mine)
                    Triple(R.drawable.ic_time, Color(0xFF007AFF), stringResource(R.string.transfer_status_sent_by_you))
                else
                    Triple(R.drawable.ic_time, Color(0xFF007AFF), stringResource(R.string.transfer_waiting_for_you))
            }
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    Modifier.padding(16.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (c.dark) Color(0xFF1C1C1E) else Color.White)
                        .padding(horizontal = 20.dp, vertical = 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(painterResource(iconRes), null, Modifier.size(64.dp), colorFilter = ColorFilter.tint(iconTint))
                    Spacer(Modifier.height(14.dp))
                    Text(statusText, color = c.text, fontSize = 16.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    Text(p.amountText(), color = c.text, fontSize = 34.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center)
                    Spacer(Modifier.height(20.dp))
                    val secondary = Color(0xFF8E8E93)
                    // The note row is skipped when the packet text is blank.
                    if (p.text.isNotBlank()) InfoRow(stringResource(R.string.transfer_note), p.text, secondary, c.text)
                    InfoRow(stringResource(R.string.transfer_time), dateTime(m.time), secondary, c.text)
                    Spacer(Modifier.height(8.dp))
                    // The chat is loaded only to name the recipient on the sender's side. Until it
                    // arrives, the "to" line uses an empty name.
                    val chat = coreQuery<Chat?>(null, m.chatId) { messageChat(account, m) }.value
                    val counterpartLine = if (p.mine) stringResource(R.string.transfer_to, chat?.name ?: "")
                             else stringResource(R.string.transfer_from, m.senderName)
                    Text(counterpartLine, color = secondary, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                // The receive button only starts claimTransfer. The progress dialog and any error
                // are driven by the claiming and failure states it is given.
                if (claim) {
                    Box(
                        Modifier.padding(horizontal = 40.dp, vertical = 8.dp).fillMaxWidth().height(50.dp)
                            .clip(RoundedCornerShape(8.dp)).background(Color(0xFF17C660))
                            .clickable {
                                claimTransfer(msgId, scope, claiming, account, context, p, failureState)
                            },
                        contentAlignment = Alignment.Center
                    ) { Text(stringResource(R.string.transfer_receive), color = Color.White, fontSize = 18.sp,
                        fontWeight = FontWeight.Bold) }
                }
                // Only the sender sees the refund bar, and only while the status reports the
                // packet as refundable.
                if (p.status.canRefund && p.mine) RefundAction(msgId, p, TransferOrange)
                Spacer(Modifier.height(12.dp))
                ExpiryLine(p, Color(0xFF8E8E93))
                // The refund notice is shown only while the transfer is still Open.
                if (p.status.state == PacketState.Open) {
                    Text(
                        stringResource(R.string.v2_transfer_refund_notice),
                        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
                        color = Color(0xFF8E8E93), fontSize = 12.sp, textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
    // Both dialogs sit outside the column, so they appear even while the message is still loading.
    if (claiming.value) ClaimProgress()
    failure?.let { message ->
        RalteNoDialog(onDismiss = { failure = null }, title = stringResource(R.string.error),
            message = message, confirm = stringResource(R.string.ok) to { failure = null })
    }
}

// State accessors and actions used by the transfer info screen.

private fun isClaiming(claiming: MutableState<Boolean>) = claiming.value
/**
 * Writes the claiming flag through the state object.
 */
private fun setClaiming(claiming: MutableState<Boolean>, value: Boolean) { claiming.value = value }

private fun failureText(failure: MutableState<String?>) = failure.value
/**
 * Writes the failure message through the state object.
 */
private fun setFailure(failure: MutableState<String?>, value: String?) { failure.value = value }
/**
 * Loads the chat that the message belongs to; used as the loader for the recipient name on the
 * transfer screen.
 */
private fun messageChat(account: RalteNoAccount, m: Message) = account.chat(m.chatId)
/**
 * Reads a chat State's current value.
 */
private val State<Chat?>.chat get() = value

private fun claimTransfer(
    msgId: Int,
    scope: CoroutineScope,
    claiming: MutableState<Boolean>,
    account: RalteNoAccount,
    context: Context,
    p: Packet,
    failure: MutableState<String?>,
) {
    // The flag is set before the coroutine starts, so the progress dialog appears on the same
    // frame as the tap.
    setClaiming(claiming, true)
    Logx.i("claim transfer $msgId")
    // runTransferClaim gets the claiming and failure state objects so it can report its outcome to
    // the screen.
    scope.launch {
        runTransferClaim(account, msgId, claiming, failure, context, p)
    }
}

@Composable
private fun InfoRow(
    label: String,
    value: String,
    labelColor: Color,
    valueColor: Color,
) {
    // The label keeps its natural width and is followed by a 16 dp gap. The value takes the
    // remaining width through weight(1f) and is right-aligned, so long values wrap instead of
    // pushing the label off screen.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = labelColor, fontSize = 14.sp)
        Spacer(modifier = Modifier.width(16.dp))
        Text(
            value,
            color = valueColor,
            fontSize = 14.sp,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}

// Red packet claim screen

/**
 * Red packet claim: full-screen coral with gold Open button; on claim we navigate to the result (detail) screen.
 */
@Composable
fun RedPacketClaimScreen(msgId: Int) {
    // Claim screen for a red packet message.
    val nav = LocalNav.current
    val context = LocalContext.current
    val account = RalteNo.account ?: return
    val msg = rememberPacketMessage(msgId)
    val packet = msg?.packet
    val scope = rememberCoroutineScope()
    val claimingState = remember { mutableStateOf(false) }
    var claiming by claimingState
    val gotState = remember { mutableStateOf<String?>(null) }
    val got by gotState
    val failureState = remember { mutableStateOf<String?>(null) }
    var failure by failureState
    // The sender's avatar path is looked up once per sender contact. A failed contact lookup
    // yields null through runCatching instead of throwing during composition.
    val avatar = remember(msg?.fromContact) {
        msg?.fromContact?.let { runCatching { account.contact(it).avatarPath }.getOrNull() }
    }
    // Auto-navigate to result (detail) after claim.
    got?.let { LaunchedEffect(it) { delay(1500); nav.replace(Screen.RedPacketDetail(msgId)) } }
    Column(
        Modifier
            .fillMaxSize()
            .background(Coral),
    ) {
        RalteNoToolbar(
            title = null,
            onBack = { nav.pop() },
            background = Coral,
        )
        if (msg != null && packet != null) {
            // Null when the owner name is unknown or blank. The avatar then gets an empty name and
            // the title falls back to the plain packet title.
            val owner = ownerName(msg, packet)
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(24.dp))
                Avatar(owner ?: "", avatar, size = 40.dp)
                Spacer(Modifier.height(10.dp))
                Text(packetTitle(owner), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(16.dp))
                // A blank packet text falls back to the default greeting.
                Text(packet.text.ifBlank { stringResource(R.string.red_packet_greeting_default) },
                    color = Gold, fontSize = 22.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(64.dp))
                // Three outcomes: an amount already received, a claim button when the status
                // allows claiming, or the reason the packet cannot be claimed.
                if (got != null) {
                    // Result inline: received amount and symbol.
                    Text(stringResource(R.string.you_received), color = Color.White, fontSize = 18.sp)
                    Spacer(Modifier.height(8.dp))
                    // got is a delegated property, so Kotlin cannot smart-cast it after the null
                    // check; the assertion supplies the non-null value.
                    Text(fmtAmount(got!!) + " " + packet.symbol, color = Gold, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                } else if (packet.status.canClaim) {
                    Box(
                        Modifier
                            .size(150.dp)
                            .clip(CircleShape)
                            .background(Gold)
                            .clickable(enabled = !claiming) {
                                // Set before launching, so the progress dialog and the disabled
                                // button take effect immediately.
                                claiming = true
                                Logx.i("claim red packet $msgId")
                                scope.launch {
                                    // Both outcomes reset claiming, so the button never stays
                                    // disabled.
                                    runRedPacketClaim(account, msgId, claimingState, gotState, failureState, context, packet)
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) { Text(stringResource(R.string.red_packet_open), color = Coral, fontSize = 48.sp, fontWeight = FontWeight.Bold) }
                } else {
                    // Not claimable: show the status reason.
                    Text(packet.statusText(context) ?: stringResource(R.string.v2_not_claimable), color = Color.White, fontSize = 18.sp)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        stringResource(R.string.red_packet_view_detail),
                        Modifier
                            .clickable { nav.replace(Screen.RedPacketDetail(msgId)) }
                            .padding(8.dp),
                        color = Gold,
                        fontSize = 15.sp,
                    )
                }
                Spacer(Modifier.height(48.dp))
                // Expiry in translucent white to read on the coral background; shown only for Open
                // packets with an expiry time.
                ExpiryLine(packet, Color.White.copy(alpha = 0.8f))
            }
        }
    }
    // Progress is shown outside the content column while claimingState is true.
    if (claiming) {
        ClaimProgress()
    }
    // Either the dismiss or the OK action clears the failure and closes the dialog.
    failure?.let {
        RalteNoDialog({ failure = null }, title = stringResource(R.string.error), message = it, confirm = stringResource(R.string.ok) to { failure = null })
    }
}

/**
 * Shortens addresses longer than 12 characters to the first 6 and last 4. For example,
 * "0x12345678901234" (16 characters) becomes "0x1234...1234". Addresses of 12 characters or fewer
 * are shown whole.
 */
private fun shortAddress(address: String): String =
    if (address.length > 12) "${address.take(6)}...${address.takeLast(4)}" else address

/** Colors for the claim-record avatars, picked by address hash. */
private val hexColors = listOf(
    0xFFE17055, 0xFF3498DB, 0xFF27AE60, 0xFF9B59B6,
    0xFFE6922E, 0xFF16A085, 0xFFD35400, 0xFF2C3E50,
)

/**
 * The red-packet detail screen: a coral header panel with rounded bottom
 * corners, the greeting and my claimed amount, the claim summary, the claim
 * records and the refund action. The packet comes from the local message
 * record; its chain status is refreshed on open, and a failed refresh shows
 * a retryable dialog.
 */
@Composable
fun RedPacketDetailScreen(msgId: Int) {
    // Detail screen for a red packet. It shows the owner's title, the greeting, the account's own
    // claimed amount, the claim summary and records, and the sender's refund action.
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    // Nothing is rendered without a signed-in account.
    val account = RalteNo.account ?: return
    val m by coreQuery(null, msgId) { account.message(msgId) }
    var refreshFailed by remember { mutableStateOf(false) }
    // Bumping this counter re-keys the refresh effect below; the retry button uses it to run the
    // status refresh again.
    var refreshEpoch by remember { mutableStateOf(0) }
    // Runs on first composition and again whenever refreshEpoch changes. A failure is logged and
    // raises the dialog flag; a success clears it.
    LaunchedEffect(refreshEpoch) {
        refreshFailed = runCatching { account.packetStatus(msgId) }
            .onFailure { Logx.w("packet detail refresh failed", it) }
            .isFailure
    }
    // Copied to a local val because the delegated m cannot be smart-cast after the null check.
    val message = m
    val p = message?.packet
    val grey = Color(0xFF8E8E93)
    Column(Modifier.fillMaxSize().background(c.background)) {
        RalteNoToolbar(title = stringResource(R.string.red_packet_detail), onBack = { nav.pop() }, background = Coral)
        if (message != null && p != null) {
            val status = p.status
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Coral header panel with rounded bottom corners.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(bottomStartPercent = 50, bottomEndPercent = 50))
                        .background(Coral)
                        .padding(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 36.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(packetTitle(ownerName(message, p)), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        p.text.ifBlank { stringResource(R.string.red_packet_greeting_default) },
                        color = Gold, fontSize = 15.sp, textAlign = TextAlign.Center,
                    )
                    // My own claimed amount, shown only when I claimed.
                    val myAmount = status.myAmount
                    // Null means this account has no claim, so no amount line is drawn.
                    if (myAmount != null) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "${fmtAmount(myAmount)} ${p.symbol}",
                            color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Format arguments in order: claimed count, total count, claimed amount with
                // symbol, and total amount with symbol.
                Text(
                    stringResource(
                        R.string.red_packet_summary,
                        status.claimedCount, status.totalCount,
                        "${fmtAmount(status.claimedAmount)} ${p.symbol}",
                        "${fmtAmount(p.amount)} ${p.symbol}",
                    ),
                    color = grey, fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                val context = LocalContext.current
                // The status text is shown only once the packet has left the Open state.
                p.statusText(context)?.takeIf { status.state != PacketState.Open }?.let {
                    Text(
                        it,
                        color = Coral, fontSize = 14.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    stringResource(R.string.red_packet_claim_records),
                    color = c.text, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                for (record in status.records) {
                    // Avatar letters are the first two characters after any "0x" prefix; a blank
                    // result shows "??". For example, "0xab12..." shows "AB".
                    val initials = record.address.removePrefix("0x").take(2).ifBlank { "??" }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The address is lowercased before hashing, so different letter cases of
                        // the same address map to the same color. floorMod keeps the index in 0..7
                        // even for negative hashes, e.g. a hash of -3 picks index 5.
                        val avatarColor = Color(hexColors[Math.floorMod(record.address.lowercase().hashCode(), hexColors.size)])
                        Box(
                            modifier = Modifier.size(40.dp).clip(CircleShape).background(avatarColor),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(initials.uppercase(), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(12.dp))
                        Text(shortAddress(record.address), color = c.text, fontSize = 15.sp)
                        if (record.me) {
                            // The suffix is trimmed and prefixed with one space, so the gap after
                            // the address is the same whatever spacing the resource holds.
                            Text(" " + stringResource(R.string.red_packet_me_suffix).trim(), color = Color(0xFFE6922E), fontSize = 15.sp)
                        }
                        // The weighted spacer pushes the amount to the row's right edge.
                        Spacer(Modifier.weight(1f))
                        Text("${fmtAmount(record.amount)} ${p.symbol}", color = c.text, fontSize = 15.sp)
                    }
                }
                Spacer(Modifier.height(20.dp))
                // Refund action for my own packet when the chain status allows it.
                if (status.canRefund && p.mine) {
                    // Refund bar in coral for the sender's own refundable packet.
                    RefundAction(msgId, p, Coral)
                    Spacer(Modifier.height(12.dp))
                }
                ExpiryLine(p, grey)
                Text(
                    stringResource(R.string.v2_red_packet_refund_notice),
                    color = grey, fontSize = 12.sp, textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                )
            }
        }
    }
    // A failed status refresh shows a dialog; retry re-runs the refresh.
    if (refreshFailed) {
        // Retry clears the flag and increments refreshEpoch, which relaunches the refresh effect.
        // Cancel and dismiss only close the dialog.
        RalteNoDialog(
            onDismiss = { refreshFailed = false },
            title = stringResource(R.string.error),
            message = stringResource(R.string.v2_packet_load_failed),
            negative = stringResource(R.string.cancel) to { refreshFailed = false },
            confirm = stringResource(R.string.retry) to { refreshFailed = false; refreshEpoch++ },
        )
    }
}
