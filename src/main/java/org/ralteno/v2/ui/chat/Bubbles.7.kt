package org.ralteno.v2.ui.chat

import android.util.Patterns
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Message
import org.ralteno.v2.ui.bubbleTime
import org.ralteno.v2.ui.chatlist.DeliveryIcon
import org.ralteno.v2.ui.parseInvite
import org.ralteno.v2.ui.proxy.isTappableProxyLink
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.theme.accent

/** Lock icon and time of a bubble, with a delivery icon on the right of outgoing ones. */
@Composable
fun Footer(
    m: Message,
    out: Boolean,
    modifier: Modifier = Modifier,
    /** the meta is drawn over a photo rather than over the bubble fill */
    onImage: Boolean = false,
) {
    val c = LocalRalteNoColors.current
    val ctx = LocalContext.current
    // onImage takes precedence over out.
    val meta =
        if (onImage) Color.White // over a photo, always white
        else if (out) c.outMeta else c.inMeta
    Row(
        modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painterResource(R.drawable.msg_encr_out), null, Modifier.size(10.dp),
            colorFilter = ColorFilter.tint(meta)
        )
        Spacer(Modifier.width(4.dp))
        Text(bubbleTime(ctx, m.time), color = meta, fontSize = 12.sp)
        if (out) {
            Spacer(Modifier.width(6.dp))
            DeliveryIcon(m.state, meta, Modifier.size(20.dp))
        }
    }
}

/** Bubble text with tappable web and proxy links. */
@Composable
private fun LinkText(text: String, modifier: Modifier) {
    val c = LocalRalteNoColors.current
    // Keyed on text so the regex scans rerun only when the text changes.
    val annotated = remember(text) { linkify(text) }
    Text(annotated, modifier, color = c.bubbleText, fontSize = 16.sp, lineHeight = 21.sp)
}

/**
 * Case-insensitive; socks5h? covers socks5 and socks5h, and \S+ runs to the next whitespace, so
 * trailing punctuation becomes part of the link.
 */
private val PROXY_LINK = Regex("(?i)\\b(?:ss|socks5h?|tg)://\\S+")

private fun linkRanges(text: String): List<IntRange> {
    val web = Patterns.WEB_URL.matcher(text)
    // Proxy ranges go in before web ones and sortedBy is stable, so when both start at the same
    // index the proxy match wins and the web match is skipped below.
    val ranges = PROXY_LINK.findAll(text).map { it.range }.toMutableList()
    while (web.find()) {
        ranges += web.start() until web.end()
    }
    return ranges.sortedBy { it.first }
}

private fun linkify(text: String): AnnotatedString = buildAnnotatedString {
    var i = 0
    val linkStyles = TextLinkStyles(
        SpanStyle(color = accent, textDecoration = TextDecoration.Underline)
    )
    for (r in linkRanges(text)) {
        // skip ranges overlapping an already linked one
        if (r.first < i) continue
        append(text.substring(i, r.first))
        val raw = text.substring(r)
        val link = if (raw.contains("://")) raw else "https://$raw"
        // invites and proxy links are handled in-app, the rest opens as a URL
        val link2 =
            if (parseInvite(link) != null || isTappableProxyLink(link)) LinkAnnotation.Clickable(
                "link",
                linkStyles
            ) { RalteNo.pendingLink.value = link }
            else LinkAnnotation.Url(link, linkStyles)
        withLink(link2) { append(raw) }
        // IntRange.last is inclusive, so for a link at 6..16 copying resumes at 17.
        i = r.last + 1
    }
    // Tail after the last link; with no links this appends the whole text.
    append(text.substring(i))
}
