/*
 * Turns epoch-millisecond timestamps into locale-aware labels for the chat list, message bubbles
 * and day dividers, and also reads invite links and relay account strings. The three label
 * functions share the private helpers. Each one converts the timestamp to a calendar date in the
 * device's default zone and compares it with today's date. It then picks a time, a weekday, a
 * month-day or a full-date skeleton, which getBestDateTimePattern expands for the current locale.
 * Invite parsing reads key=value pairs from the link's fragment.
 */
package org.ralteno.v2.ui

import android.content.Context
import android.net.Uri
import android.text.format.DateFormat
import org.ralteno.v2.R
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale

private fun localDate(ms: Long) =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()

private fun pattern(skeleton: String) =
    DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton)

private fun format(skeleton: String, ms: Long): String =
    DateFormat.format(pattern(skeleton), ms).toString()

private fun time(context: Context, ms: Long): String =
    DateFormat.getTimeFormat(context).format(Date(ms))

/** Chat list row indicator: time if today, weekday if within the last week, else date. */
fun listTime(context: Context, ms: Long): String {
    // A zero or negative timestamp gives an empty label; bubbleTime and dayHeader have no such
    // guard.
    if (ms <= 0L) return ""
    val d = localDate(ms)
    val today = LocalDate.now()
    return when {
        d == today -> time(context, ms)
        // The test is strict: if today is a Friday, today.minusDays(7) is last Friday, so only
        // Saturday through Thursday show a weekday.
        d > today.minusDays(7) -> format("EEE", ms)
        d.year == today.year -> format("MMMd", ms)
        else -> format("yMMMd", ms)
    }
}

/** Per-message stamp inside a bubble; date appears only when it isn't today. */
fun bubbleTime(context: Context, ms: Long): String {
    val d = localDate(ms)
    val today = LocalDate.now()
    return when {
        d == today -> time(context, ms)
        d > today.minusDays(7) -> "${format("EEE", ms)} ${time(context, ms)}"
        d.year == today.year -> "${format("MMMd", ms)}, ${time(context, ms)}"
        else -> "${format("yMMMd", ms)}, ${time(context, ms)}"
    }
}

/** Day divider label in a conversation. */
fun dayHeader(context: Context, ms: Long): String {
    val d = localDate(ms)
    val today = LocalDate.now()
    return when {
        d == today -> context.getString(R.string.today)
        // This is checked before the weekday branch, so the previous day gets its own string
        // rather than its weekday name.
        d == today.minusDays(1) -> context.getString(R.string.yesterday)
        d > today.minusDays(7) -> format("EEEE", ms)
        d.year == today.year -> format("EEEEMMMMd", ms)
        else -> format("yMMMMd", ms)
    }
}

/**
 * Calendar dates are compared in the default zone, so 23:59 and 00:01 count as different days.
 */
fun sameDay(a: Long, b: Long): Boolean = localDate(a) == localDate(b)

val INVITE_HOSTS = setOf("i.invite.example")

/** URI schemes accepted for proxies. */
val PROXY_SCHEMES = setOf("ss", "socks5", "socks5h")

fun parseInvite(text: String): Invite? {
    // Surrounding whitespace is ignored, and any exception from parsing turns into null.
    val uri = runCatching { Uri.parse(text.trim()) }.getOrNull() ?: return null
    // Only https links whose host is in INVITE_HOSTS are accepted; any other link returns null.
    if (uri.scheme != "https" || uri.host !in INVITE_HOSTS) return null
    // Pieces with no '=' or with an empty key are dropped, and only values are URI-decoded. When a
    // key repeats, toMap keeps the last value.
    val params = (uri.encodedFragment ?: "").split("&").mapNotNull {
        val i = it.indexOf('=')
        if (i > 0) it.substring(0, i) to Uri.decode(it.substring(i + 1)) else null
    }.toMap()
    val account = params["a"] ?: return null
    // A missing or blank name falls back to the account without "key:", cut at the first '@', so
    // "key:abc@host" becomes "abc".
    val name = params["n"].orEmpty().ifBlank {
        account.removePrefix("key:").substringBefore("@")
    }
    // A "g" key makes this a group invite even when its value is empty, and "gn" supplies the
    // group name or "".
    return Invite(
        link = text.trim(),
        account = account,
        name = name,
        group = if (params["g"] != null) params["gn"].orEmpty() else null,
    )
}

/** Short relay label: `key:9f3c8a21041e2dd1:4246` → `9f3c8a21041e2dd1`, else the account without `key:`. */
fun relayAddress(account: String): String =
    account.removePrefix("key:").substringBeforeLast(":4246")
