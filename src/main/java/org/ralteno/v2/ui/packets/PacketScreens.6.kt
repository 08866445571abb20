package org.ralteno.v2.ui.packets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.runtime.Composable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.Avatar
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.wallet.fmtAmount

// Red packet claim screen

/**
 * Red packet claim: full-screen coral with gold Open button; on claim we navigate to the result (detail) screen.
 */
@Composable
fun RedPacketClaimScreen(msgId: Int) {
    val nav = LocalNav.current
    val context = LocalContext.current
    // With no signed-in account the screen composes nothing at all.
    val account = RalteNo.account ?: return
    val msg = rememberPacketMessage(msgId)
    val packet = msg?.packet
    val scope = rememberCoroutineScope()
    var claiming by remember { mutableStateOf(false) }
    var got by remember { mutableStateOf<String?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    val avatar = remember(msg?.fromContact) {
        // A contact lookup that throws leaves the avatar null instead of failing the screen. It is
        // recomputed only when the sender changes.
        msg?.fromContact?.let { runCatching { account.contact(it).avatarPath }.getOrNull() }
    }
    // Auto-navigate to result (detail) after claim.
    got?.let { LaunchedEffect(it) { delay(1500); nav.replace(Screen.RedPacketDetail(msgId)) } }
    Column(
        Modifier
            .fillMaxSize()
            .background(coral),
    ) {
        RalteNoToolbar(
            title = null,
            onBack = { nav.pop() },
            background = coral,
        )
        // Until both the message and its packet are available, only the toolbar is shown.
        if (msg != null && packet != null) {
            val owner = ownerName(msg, packet)
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(24.dp))
                // A sender with no resolvable name gets an empty string for the avatar.
                Avatar(owner ?: "", avatar, size = 40.dp)
                Spacer(Modifier.height(10.dp))
                Text(packetTitle(owner), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(16.dp))
                Text(packet.text.ifBlank { stringResource(R.string.red_packet_greeting_default) },
                    color = gold, fontSize = 22.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(64.dp))
                // After a successful claim the amount shows here for 1500 ms before the effect
                // above moves to the detail screen.
                if (got != null) {
                    // Result inline: received amount and symbol.
                    Text(stringResource(R.string.you_received), color = Color.White, fontSize = 18.sp)
                    Spacer(Modifier.height(8.dp))
                    // The non-null check is in the branch above. The `!!` is needed because a
                    // delegated state property cannot be smart-cast.
                    Text(fmtAmount(got!!) + " " + packet.symbol, color = gold, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                } else if (packet.status.canClaim) {
                    Box(
                        Modifier
                            .size(150.dp)
                            .clip(CircleShape)
                            .background(gold)
                            .clickable(enabled = !claiming) {
                                // Set before the request starts so the button is disabled at once,
                                // which keeps repeated taps from sending more than one claim.
                                claiming = true
                                Logx.i("claim red packet $msgId")
                                scope.launch {
                                    // A failure without a message falls back to the generic error
                                    // text. Both outcomes reach the reset below, so the button
                                    // never stays disabled.
                                    runCatching { account.claimRedPacket(msgId) }
                                        .onSuccess { got = it }
                                        .onFailure { failure = it.message ?: context.getString(R.string.error) }
                                    claiming = false
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) { Text(stringResource(R.string.red_packet_open), color = coral, fontSize = 48.sp, fontWeight = FontWeight.Bold) }
                } else {
                    // Not claimable: show the status reason.
                    Text(statusText(packet, context) ?: stringResource(R.string.v2_not_claimable), color = Color.White, fontSize = 18.sp)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        stringResource(R.string.red_packet_view_detail),
                        Modifier
                            .clickable { nav.replace(Screen.RedPacketDetail(msgId)) }
                            .padding(8.dp),
                        color = gold,
                        fontSize = 15.sp,
                    )
                }
                Spacer(Modifier.height(48.dp))
                ExpiryLine(packet, Color.White.copy(alpha = 0.8f))
            }
        }
    }
    // Shown only while a claim request is in flight.
    if (claiming) {
        ClaimProgress()
    }
    // Dismissing or confirming clears the failure, which closes the dialog.
    failure?.let {
        RalteNoDialog({ failure = null }, title = stringResource(R.string.error), message = it, confirm = stringResource(R.string.ok) to { failure = null })
    }
}

/**
 * For example, "0x1234567890abcdef" (18 characters) becomes "0x1234...cdef". Addresses of 12
 * characters or fewer are returned unchanged.
 */
private fun shortAddress(address: String): String =
    if (address.length > 12) "${address.take(6)}...${address.takeLast(4)}" else address
