/*
 * Renders packet messages in chat as transfer or red packet cards. It also maps a packet's state
 * to a short status line, and decides which screen a tap on a packet opens. PacketBubble is the
 * entry point. When a packet is live and its last check is older than REFRESH_MS, it starts a
 * status fetch, then draws TransferCard or RedPacketCard under an optional sender name. Both cards
 * use active() to choose between bright and muted colours, and statusText() for the line under the
 * main text. The colour constants below are shared by the red packet card and the claimed pill.
 */
package org.ralteno.v2.ui.packets

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Message
import org.ralteno.v2.core.Packet
import org.ralteno.v2.core.PacketKind
import org.ralteno.v2.core.PacketState
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.chat.Footer
import org.ralteno.v2.ui.common.avatarColor
import org.ralteno.v2.ui.wallet.fmtAmount

// Packet bubbles in chat: transfer cards, red packet cards and the "claimed" pill.

private const val REFRESH_MS = 15_000L

/**
 * Coral and Gold are the two ends of the active red packet gradient. Coral also tints the gift
 * icon in the claimed pill.
 */
val Coral = Color(0xFFE17055)
val Gold = Color(0xFFFDCB6E)
val TransferOrange = Color(0xFFFA9E38)
/**
 * ClaimedBeige is the background of an inactive red packet card and of the pill. ClaimedBrown is
 * their text colour.
 */
val ClaimedBeige = Color(0xFFF5E5D3)
val ClaimedBrown = Color(0xFF996644)

/**
 * Does nothing when the message carries no packet or the packet is still being created. In that
 * state no screen can show it yet.
 */
fun openPacket(nav: Navigator, m: Message) {
    val p = m.packet
    if (p == null || p.status.state == PacketState.Creating) return
    Logx.d("open packet ${m.id} ${p.kind} ${p.status.state}")
    nav.push(
        when {
            // Transfers always open TransferInfo, whatever their claim state. Only red packets
            // branch on canClaim, to the claim screen or the detail screen.
            p.kind == PacketKind.Transfer -> Screen.TransferInfo(m.id)
            p.status.canClaim -> Screen.RedPacketClaim(m.id)
            else -> Screen.RedPacketDetail(m.id)
        },
    )
}

/**
 * True while Creating, or while Open and this user can still act on it: claimable, or the user's
 * own pending transfer. For example, the user's own Open red packet with canClaim false is
 * inactive and drawn muted. Expired, Failed, Refunded and Finished packets are never active.
 */
fun Packet.active() = status.state == PacketState.Creating ||
    (
        status.state == PacketState.Open &&
            (status.canClaim || (mine && kind == PacketKind.Transfer))
        )

/**
 * The formatted amount is followed by one space and the token symbol.
 */
fun Packet.amountText() = "${fmtAmount(amount)} $symbol"

/** Status line shown on the packet cards. Null = nothing to show. */
fun Packet.statusText(context: Context): String? =
    when (status.state) {
        PacketState.Creating -> context.getString(R.string.sending)
        // The sender of a failed packet sees that the transaction failed. Anyone else sees that
        // the packet is invalid.
        PacketState.Failed -> context.getString(
            if (mine) R.string.transaction_failed else R.string.v2_packet_invalid,
        )
        PacketState.Expired -> context.getString(R.string.red_packet_expired)
        PacketState.Refunded -> context.getString(R.string.v2_packet_refunded)
        // A finished transfer is worded from the viewer's side. A finished red packet shows
        // "already claimed" when this user received a share (myAmount set), otherwise "all
        // claimed".
        PacketState.Finished -> when {
            kind == PacketKind.Transfer -> context.getString(
                if (mine) R.string.transfer_received_by_other else R.string.transfer_received_by_me,
            )
            status.myAmount != null -> context.getString(R.string.red_packet_already_claimed)
            else -> context.getString(R.string.red_packet_all_claimed)
        }
        PacketState.Open -> when {
            // not checked yet — show "checking" instead of "not claimable"
            !mine && status.checkedAt == 0L -> context.getString(R.string.v2_packet_checking)
            // For an open transfer, the sender sees pending. The receiver sees receive when
            // canClaim is set, otherwise not claimable.
            kind == PacketKind.Transfer -> context.getString(
                if (mine) {
                    R.string.transfer_pending
                } else if (status.canClaim) {
                    R.string.transfer_receive
                } else {
                    R.string.v2_not_claimable
                },
            )
            status.myAmount != null -> context.getString(R.string.red_packet_already_claimed)
            else -> null
        }
    }

/** Fetches the packet's current status; failures are only logged. */
suspend fun refreshPacket(msgId: Int) {
    // Without an account nothing is fetched and nothing is logged.
    val account = RalteNo.account ?: return
    // The returned status is used here only for the log line. Errors from packetStatus are caught
    // and logged instead of being thrown to the caller.
    runCatching { account.packetStatus(msgId) }
        .onSuccess { Logx.d("packet $msgId status ${it.state}") }
        .onFailure { Logx.w("packet status failed", it) }
}

@Composable
fun PacketBubble(m: Message, p: Packet, out: Boolean, isGroup: Boolean) {
    // Keyed on message id and state, so the check runs on first composition and again whenever the
    // state changes. Recompositions with the same state do not trigger a fetch.
    LaunchedEffect(m.id, p.status.state) {
        // Example: a packet last checked 20,000 ms ago gives 20,000 > 15,000, so it is stale. A
        // checkedAt of 0 is always stale.
        val stale = System.currentTimeMillis() - p.status.checkedAt > REFRESH_MS
        // Expired counts as live and is still refreshed. Finished, Failed and Refunded packets are
        // never refetched from here.
        val live = p.status.state in setOf(
            PacketState.Creating,
            PacketState.Open,
            PacketState.Expired,
        )
        if (live && stale) refreshPacket(m.id)
    }
    Column(horizontalAlignment = if (out) Alignment.End else Alignment.Start) {
        // The sender's name is shown only on incoming bubbles in group chats, coloured by
        // avatarColor of that name.
        if (isGroup && !out) {
            Text(
                m.senderName,
                color = avatarColor(m.senderName),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
            )
        }
        // Every kind other than Transfer is drawn as a red packet card.
        if (p.kind == PacketKind.Transfer) TransferCard(p) else RedPacketCard(p)
        // The footer is indented 4dp on both sides to line up with the card's rounded edge.
        Footer(m, out, Modifier.padding(start = 4.dp, top = 2.dp, end = 4.dp), false)
    }
}

// === The payment-like bubble: circle shows an arrow while active, a check once settled ===
@Composable
private fun TransferCard(p: Packet) {
    val context = LocalContext.current
    // An active transfer gets an orange background, white text and an arrow. An inactive one gets
    // a beige background, grey text and a tinted check mark.
    val active = p.active()
    val fg = if (active) Color.White else Color(0xFF8E8E93)
    Column(
        Modifier
            .width(280.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (active) TransferOrange else Color(0xFFEDE3D6))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(50.dp).clip(CircleShape).background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                if (active) {
                    Image(
                        painterResource(R.drawable.ic_arrow_right),
                        null,
                        Modifier.size(28.dp),
                    )
                } else {
                    Image(
                        painterResource(R.drawable.ic_check_circle),
                        null,
                        Modifier.size(30.dp),
                        colorFilter = ColorFilter.tint(Color(0xFFC9B79C)),
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    p.amountText(),
                    color = fg,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The memo line appears only when the packet text is not blank, dimmed to 70% of
                // the text colour.
                if (p.text.isNotBlank()) {
                    Text(
                        p.text,
                        color = fg.copy(alpha = 0.7f),
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // When statusText returns null, no status row is added.
                p.statusText(context)?.let {
                    Text(
                        it,
                        color = fg,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // A 0.5dp divider in the text colour at 40% alpha separates the body from the "transfer"
        // caption.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(fg.copy(alpha = 0.4f)))
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(R.string.transfer),
            color = fg,
            fontSize = 12.sp,
        )
    }
}

// === The gradient gift card ===
@Composable
private fun RedPacketCard(p: Packet) {
    val context = LocalContext.current
    val active = p.active()
    val fg = if (active) Color.White else ClaimedBrown
    // For the BNB symbol the label is just the red packet name. Any other symbol is appended after
    // a middle dot.
    val label = if (p.symbol == "BNB") {
        stringResource(R.string.red_packet)
    } else {
        "${stringResource(R.string.red_packet)} · ${p.symbol}"
    }
    Row(
        Modifier
            .width(320.dp)
            .height(80.dp)
            .clip(RoundedCornerShape(12.dp))
            .then(
                if (active) {
                    Modifier.background(Brush.linearGradient(listOf(Coral, Gold)))
                } else {
                    Modifier.background(ClaimedBeige)
                },
            )
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painterResource(R.drawable.ic_gift),
            null,
            Modifier.size(40.dp),
            colorFilter = ColorFilter.tint(if (active) Color.White else Color(0xFFB39977)),
        )
        Spacer(Modifier.width(14.dp))
        Column(verticalArrangement = Arrangement.Center) {
            // A blank packet text falls back to the default greeting string. The greeting is cut
            // to one line with an ellipsis.
            Text(
                p.text.ifBlank { stringResource(R.string.red_packet_greeting_default) },
                color = fg,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The status line sits at 90% alpha and the label at 85%. This keeps the greeting the
            // most prominent line in both colour schemes.
            p.statusText(context)?.let {
                Text(
                    it,
                    color = fg.copy(alpha = 0.9f),
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            Text(
                label,
                color = fg.copy(alpha = 0.85f),
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}

/** Centered muted pill with a gift icon and the given text. */
@Composable
fun PacketClaimedPill(text: String) {
    // The outer full-width box centres the pill. Its 32dp side padding caps how wide the pill can
    // grow with long text.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(ClaimedBeige)
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painterResource(R.drawable.ic_gift),
                null,
                Modifier.size(14.dp),
                colorFilter = ColorFilter.tint(Coral),
            )
            Spacer(Modifier.width(5.dp))
            Text(
                text,
                color = ClaimedBrown,
                fontSize = 13.sp,
            )
        }
    }
}
