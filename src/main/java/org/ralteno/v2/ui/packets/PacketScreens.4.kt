package org.ralteno.v2.ui.packets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Chat
import org.ralteno.v2.core.PacketState
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.theme.LocalRalteNoColors

@Composable
fun TransferInfoScreen(msgId: Int) {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    // Without a signed-in account nothing is drawn, not even the toolbar or the error dialog.
    val account = RalteNo.account ?: return
    // The message may be null while it loads; until both it and its packet exist, only the toolbar
    // is shown.
    val m = rememberPacketMessage(msgId)
    val p = m?.packet
    val scope = rememberCoroutineScope()
    // Kept as a MutableState rather than a delegated var so claimTransfer can switch the progress
    // overlay on and off itself.
    val claiming = remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    // The claim button and claim title appear only when the status allows claiming and the packet
    // was not sent by the current user.
    val claim = p != null && p.status.canClaim && !p.mine

    Column(Modifier.fillMaxSize().background(if (c.dark) Color.Black else Color(0xFFF2F2F7))) {
        RalteNoToolbar(stringResource(if (claim) R.string.claim_transfer else R.string.transfer_detail),
                        onBack = { nav.pop() })
        if (m != null && p != null) {
            // Status icon + sentence
            val (iconRes, iconTint, statusText) = when (p.status.state) {
                // A failed packet may have no status text; an empty string keeps the Triple's type
                // non-null.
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
                    Text(amountText(p), color = c.text, fontSize = 34.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center)
                    Spacer(Modifier.height(20.dp))
                    val secondary = Color(0xFF8E8E93)
                    // The note row is left out when the note is blank.
                    if (p.text.isNotBlank()) InfoRow(stringResource(R.string.transfer_note), p.text, secondary, c.text)
                    InfoRow(stringResource(R.string.transfer_time), dateTime(m.time), secondary, c.text)
                    Spacer(Modifier.height(8.dp))
                    // The chat is looked up again when the chatId changes and is null until it
                    // resolves, so the recipient name falls back to empty.
                    val chat = coreQuery<Chat?>(null, m.chatId) { findChat(account, m) }.value
                    // Outgoing packets name the chat they went to; incoming ones name the sender.
                    val mc = if (p.mine) stringResource(R.string.transfer_to, chat?.name ?: "")
                             else stringResource(R.string.transfer_from, m.senderName)
                    Text(mc, color = secondary, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                if (claim) {
                    Box(
                        Modifier.padding(horizontal = 40.dp, vertical = 8.dp).fillMaxWidth().height(50.dp)
                            .clip(RoundedCornerShape(8.dp)).background(Color(0xFF17C660))
                            .clickable {
                                // Any failure message is stored in state, which opens the error
                                // dialog below.
                                claimTransfer(msgId, scope, claiming, account, context, p) { failure = it }
                            },
                        contentAlignment = Alignment.Center
                    ) { Text(stringResource(R.string.transfer_receive), color = Color.White, fontSize = 18.sp,
                        fontWeight = FontWeight.Bold) }
                }
                // Only the sender can refund, and only while the status allows it.
                if (p.status.canRefund && p.mine) RefundAction(msgId, p, Color(0xFFFA9E38))
                Spacer(Modifier.height(12.dp))
                ExpiryLine(p, Color(0xFF8E8E93))
                // The refund notice is relevant only while the packet is still open.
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
    // Placed outside the packet check so the progress and error dialog stay visible even if the
    // message briefly reloads as null.
    if (claiming.value) ClaimProgress()
    failure?.let { message ->
        RalteNoDialog(onDismiss = { failure = null }, title = stringResource(R.string.error),
            message = message, confirm = stringResource(R.string.ok) to { failure = null })
    }
}
