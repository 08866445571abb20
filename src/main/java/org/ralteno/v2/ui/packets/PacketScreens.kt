package org.ralteno.v2.ui.packets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay
import java.math.BigDecimal
import java.text.DateFormat
import java.util.Date
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Message
import org.ralteno.v2.core.Packet
import org.ralteno.v2.ui.common.ProgressDialog
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.wallet.fmtAmount

private val hexColors = listOf(0xFFE17055, 0xFF3498DB, 0xFF27AE60, 0xFF9B59B6, 0xFFE6922E, 0xFF16A085, 0xFFD35400, 0xFF2C3E50)

private fun dateTime(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

/**
 * Amounts that do not parse count as zero, so amount "10" with claimed "3.5" shows 6.5, and an
 * unparsable claimed amount shows the full amount.
 */
private fun remaining(packet: Packet): String {
    val total = packet.amount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    val claimed = packet.status.claimedAmount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    return (total - claimed).toPlainString().fmtAmount()
}

/** The message carrying this packet, or null when no account is signed in. */
@Composable
private fun rememberPacketMessage(msgId: Int): Message? {
    // Without an account, this returns before any query or refresh starts.
    val account = RalteNo.account ?: return null
    val state = coreQuery(null, msgId) { account.message(msgId) }
    // Refresh the packet's state whenever the message id changes.
    LaunchedEffect(msgId) { refreshPacket(msgId) }
    return state.value
}

@Composable
private fun claimProgressText(): String {
    val step = remember { mutableStateOf(0) }
    // Keyed on Unit, so the timer runs once per dialog: step 0 for 2.5 s, step 1 until 6 s, then
    // step 2 stays until the dialog leaves.
    LaunchedEffect(Unit) {
        delay(2500)
        step.value = 1
        delay(3500)
        step.value = 2
    }
    return stringResource(
        listOf(
            R.string.pending_confirmation,
            R.string.transaction_submitted,
            R.string.waiting_confirmation,
        )[step.value],
    )
}

@Composable
private fun ClaimProgress() = ProgressDialog(claimProgressText())

/** Whose packet this is, for the [packetTitle]: the sender name, or the account's own
 *  name for packets of this account (null when that name is blank). */
@Composable
private fun ownerName(m: Message, p: Packet): String? {
    val account = RalteNo.account
        ?: return m.senderName
    // Packets from other senders keep the sender name even when signed in.
    if (!p.mine) return m.senderName
    val info = coreQuery(account.info()) { account.info() }.value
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
