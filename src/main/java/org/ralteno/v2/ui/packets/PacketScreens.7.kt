package org.ralteno.v2.ui.packets

import androidx.compose.foundation.background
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.PacketState
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.wallet.fmtAmount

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
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    // With no account the screen renders nothing, not even the toolbar.
    val account = RalteNo.account ?: return
    val m by coreQuery(null, msgId) { account.message(msgId) }
    var refreshFailed by remember { mutableStateOf(false) }
    var refreshEpoch by remember { mutableStateOf(0) }
    // This effect runs once on first composition and again each time refreshEpoch changes, which
    // is how retry re-runs it. A success clears refreshFailed and a thrown error sets it after
    // logging.
    LaunchedEffect(refreshEpoch) {
        refreshFailed = runCatching { account.packetStatus(msgId) }
            .onFailure { Logx.w("packet detail refresh failed", it) }
            .isFailure
    }
    // Copied into locals because a delegated property can't be smart-cast, and the null checks
    // below need message and p as non-null values.
    val message = m
    val p = message?.packet
    val grey = Color(0xFF8E8E93)
    Column(Modifier.fillMaxSize().background(c.background)) {
        RalteNoToolbar(title = stringResource(R.string.red_packet_detail), onBack = { nav.pop() }, color = coral)
        // Until the message loads, or if it carries no packet, only the toolbar and any error
        // dialog are shown.
        if (message != null && p != null) {
            val status = p.status
            val colors = hexColors
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Coral header panel with rounded bottom corners.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(bottomStartPercent = 50, bottomEndPercent = 50))
                        .background(coral)
                        .padding(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 36.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(packetTitle(ownerName(message, p)), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        p.text.ifBlank { stringResource(R.string.red_packet_greeting_default) },
                        color = gold, fontSize = 15.sp, textAlign = TextAlign.Center,
                    )
                    // My own claimed amount, shown only when I claimed.
                    val myAmount = status.myAmount
                    if (myAmount != null) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "${fmtAmount(myAmount)} ${p.symbol}",
                            color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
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
                // statusText is still computed while the packet is Open, but its result is dropped
                // then. The coral status line appears only in the other states.
                statusText(p, context)?.takeIf { status.state != PacketState.Open }?.let {
                    Text(
                        it,
                        color = coral, fontSize = 14.sp,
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
                    // The avatar shows the first two characters after any "0x", so "0xab12…" shows
                    // "AB". An address that is empty or only "0x" leaves a blank string and shows
                    // "??" instead.
                    val token = record.address.removePrefix("0x").take(2).ifBlank { "??" }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // floorMod keeps the index in range when hashCode is negative, where %
                        // would give a negative index; for example a hash of -7 maps to 1 of 8
                        // colors. Lowercasing first gives an address the same color however its
                        // hex digits are cased.
                        val avatarColor = Color(colors[Math.floorMod(record.address.lowercase().hashCode(), colors.size)])
                        Box(
                            modifier = Modifier.size(40.dp).clip(CircleShape).background(avatarColor),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(token.uppercase(), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(12.dp))
                        Text(shortAddress(record.address), color = c.text, fontSize = 15.sp)
                        if (record.me) {
                            // The suffix is trimmed and one space is prefixed, so the gap after
                            // the address is always exactly one space.
                            Text(" " + stringResource(R.string.red_packet_me_suffix).trim(), color = Color(0xFFE6922E), fontSize = 15.sp)
                        }
                        // The weighted spacer takes the leftover width, which pushes the amount to
                        // the row's right edge.
                        Spacer(Modifier.weight(1f))
                        Text("${fmtAmount(record.amount)} ${p.symbol}", color = c.text, fontSize = 15.sp)
                    }
                }
                Spacer(Modifier.height(20.dp))
                // Refund action for my own packet when the chain status allows it.
                if (status.canRefund && p.mine) {
                    RefundAction(msgId, p, coral)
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
        // Dismissing or cancelling only clears the flag. Only confirm bumps refreshEpoch and so
        // starts another refresh.
        RalteNoDialog(
            onDismiss = { refreshFailed = false },
            title = stringResource(R.string.error),
            message = stringResource(R.string.v2_packet_load_failed),
            dismiss = stringResource(R.string.cancel) to { refreshFailed = false },
            confirm = stringResource(R.string.retry) to { refreshFailed = false; refreshEpoch++ },
        )
    }
}
