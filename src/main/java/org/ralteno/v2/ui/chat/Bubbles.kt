package org.ralteno.v2.ui.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R
import org.ralteno.v2.core.Message
import org.ralteno.v2.core.MessageKind

private val PROXY_LINK = Regex("(?i)\\b(?:ss|socks5h?|tg)://\\S+")

// One-line preview text for a message.
fun previewText(context: Context, m: Message?): String = when (m?.kind) {
    // A null message previews as an empty string.
    null -> ""
    MessageKind.IMAGE -> "📷 " + m.text.ifBlank { context.getString(R.string.image) }
    MessageKind.GIF -> context.getString(R.string.gif)
    MessageKind.STICKER -> context.getString(R.string.sticker)
    MessageKind.VIDEO -> "🎥 " + m.text.ifBlank { context.getString(R.string.video) }
    MessageKind.VOICE -> "🎤 " + context.getString(R.string.voice_message)
    MessageKind.AUDIO -> "🎵 " + (m.fileName ?: context.getString(R.string.audio))
    MessageKind.FILE -> "📎 " + (m.fileName ?: context.getString(R.string.file))
    MessageKind.CONTACT -> "👤 " + (m.vcard?.name ?: context.getString(R.string.contact))
    MessageKind.SYSTEM -> systemText(context, m)
    // Blank packet text becomes null so it falls back to the generic red packet label.
    MessageKind.REDPACKET -> "🧧 " + (m.packet?.text?.ifBlank { null }
        ?: context.getString(R.string.red_packet))
    MessageKind.TRANSFER -> "💰 " + (m.packet?.let { "${it.amount} ${it.symbol}" }
        ?: context.getString(R.string.transfer))
    else -> m.text
}

// Human-readable byte size.
fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    // For example, 1536 bytes gives "1.5 KB". The format uses the default locale, so the decimal
    // separator can vary.
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024f)
    else -> "%.1f MB".format(bytes / 1024f / 1024f)
}

// The timer-change notice. [timerChanged] holds the timer value in seconds, 0 means off.
fun timerText(context: Context, m: Message): String {
    // A missing timer value is treated as 0, so it reads as the timer being disabled.
    val v = m.timerChanged ?: 0
    val fromThem = m.fromContact != null
    // A null name means the change was made by this user, which selects the "by you" string.
    val who = if (fromThem) m.senderName else null
    return when {
        v == 0 -> pickTimerText(who, context, R.string.ephemeral_timer_disabled_by_you, R.string.ephemeral_timer_disabled_by_other)
        v == 60 -> pickTimerText(who, context, R.string.ephemeral_timer_1_minute_by_you, R.string.ephemeral_timer_1_minute_by_other)
        v == 3600 -> pickTimerText(who, context, R.string.ephemeral_timer_1_hour_by_you, R.string.ephemeral_timer_1_hour_by_other)
        v == 86400 -> pickTimerText(who, context, R.string.ephemeral_timer_1_day_by_you, R.string.ephemeral_timer_1_day_by_other)
        v == 604800 -> pickTimerText(who, context, R.string.ephemeral_timer_1_week_by_you, R.string.ephemeral_timer_1_week_by_other)
        // Exact values are matched before the ranges, so 60 gets the singular one-minute text
        // rather than "1 minutes". Anything under 60, including negatives, falls into the seconds
        // text.
        v < 60 -> pickTimerTextN(who, context, R.string.ephemeral_timer_seconds_by_you, R.string.ephemeral_timer_seconds_by_other, v)
        // Integer division truncates, so 150 s shows as 2 minutes and 5400 s as 1 hour.
        v < 3600 -> pickTimerTextN(who, context, R.string.ephemeral_timer_minutes_by_you, R.string.ephemeral_timer_minutes_by_other, v / 60)
        v < 86400 -> pickTimerTextN(who, context, R.string.ephemeral_timer_hours_by_you, R.string.ephemeral_timer_hours_by_other, v / 3600)
        v < 604800 -> pickTimerTextN(who, context, R.string.ephemeral_timer_days_by_you, R.string.ephemeral_timer_days_by_other, v / 86400)
        else -> pickTimerTextN(who, context, R.string.ephemeral_timer_weeks_by_you, R.string.ephemeral_timer_weeks_by_other, v / 604800)
    }
}

/**
 * Only the "other" string takes an argument, the sender name.
 */
private fun pickTimerText(who: String?, context: Context, you: Int, other: Int): String =
    if (who == null) context.getString(you) else context.getString(other, who)

private fun pickTimerTextN(who: String?, context: Context, you: Int, other: Int, n: Int): String {
    val s = n.toString()
    // The "other" strings take the count first and the sender name second.
    return if (who == null) context.getString(you, s) else context.getString(other, s, who)
}

// Date separator in the chat.
@Composable
fun DateHeader(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            text,
            Modifier.background(Color(0x55444444), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 3.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Centered status pill in the chat.
@Composable
fun SystemPill(text: String) {
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            Modifier.background(Color(0x55444444), RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}
