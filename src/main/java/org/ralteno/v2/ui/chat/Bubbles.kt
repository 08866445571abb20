/*
 * Renders chat message rows in Compose and supplies the text helpers they share. MessageItem is
 * the entry point: system messages become centred pills, and every other message goes to a
 * red-packet bubble, a bare sticker or the general Bubble, which picks media, audio, file or
 * contact content from the message kind and its download state. The message's download state
 * decides most of the layout: a pending download shows a download pill or ring instead of the
 * content, and it also decides whether a tap starts a download and where the footer is drawn.
 * previewText supplies the one-line text for quotes, the reply strip and file rows. linkify turns
 * message text into link annotations, and taps on invite or proxy links are handed back to the app
 * through RalteNo.pendingLink.
 */
package org.ralteno.v2.ui.chat

import android.content.Context
import android.util.Patterns
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.DownloadState
import org.ralteno.v2.core.Message
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.core.SystemMsg
import org.ralteno.v2.ui.bubbleTime
import org.ralteno.v2.ui.chatlist.DeliveryIcon
import org.ralteno.v2.ui.common.Avatar
import org.ralteno.v2.ui.common.ToolbarIcon
import org.ralteno.v2.ui.common.avatarColor
import org.ralteno.v2.ui.media.MediaThumbnail
import org.ralteno.v2.ui.packets.PacketBubble
import org.ralteno.v2.ui.packets.PacketClaimedPill
import org.ralteno.v2.ui.parseInvite
import org.ralteno.v2.ui.proxy.isTappableProxyLink
import org.ralteno.v2.ui.theme.Accent
import org.ralteno.v2.ui.theme.FailedRed
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.voice.AudioPlayer

// One-line preview text for a message.
fun previewText(context: Context, m: Message?): String = when (m?.kind) {
    // A null message gives an empty preview. The later branches can read m directly, because
    // matching a kind means m was present.
    null -> ""
    // Images and videos show their caption when it has any non-blank character, otherwise the
    // localized label; a caption of only spaces falls back to the label.
    MessageKind.Image -> "📷 " + m.text.ifBlank { context.getString(R.string.image) }
    MessageKind.Gif -> context.getString(R.string.gif)
    MessageKind.Sticker -> context.getString(R.string.sticker)
    MessageKind.Video -> "🎥 " + m.text.ifBlank { context.getString(R.string.video) }
    MessageKind.Voice -> "🎤 " + context.getString(R.string.voice_message)
    // Audio and file previews prefer the file name; only a null name is replaced by the label, so
    // an empty name stays empty after the emoji.
    MessageKind.Audio -> "🎵 " + (m.fileName ?: context.getString(R.string.audio))
    MessageKind.File -> "📎 " + (m.fileName ?: context.getString(R.string.file))
    MessageKind.Vcard -> "👤 " + (m.vcard?.name ?: context.getString(R.string.contact))
    MessageKind.System -> systemText(context, m)
    // ifBlank turns a blank packet text into null, so the elvis falls through to the red packet
    // label.
    MessageKind.RedPacket -> "🧧 " + (m.packet?.text?.ifBlank { null }
        ?: context.getString(R.string.red_packet))
    // A transfer shows its amount and symbol, for example amount 5 and symbol X give "💰 5 X"; the
    // generic label is used only when the packet is null.
    MessageKind.Transfer -> "💰 " + (m.packet?.let { "${it.amount} ${it.symbol}" }
        ?: context.getString(R.string.transfer))
    else -> m.text
}

// Human-readable byte size.
fun formatSize(bytes: Long): String = when {
    // Each unit starts at the power of 1024 where the one below stops: 1023 gives "1023 B" and
    // 1536 gives 1536/1024 = "1.5 KB". format uses the default locale, so the decimal separator
    // can be a comma.
    bytes < 1024 -> "$bytes B"
    // Values from 1 MiB up are divided twice in float, so 5242880 bytes gives "5.0 MB"; there is
    // no larger unit, and very large sizes stay in MB.
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024f)
    else -> "%.1f MB".format(bytes / 1024f / 1024f)
}

// The timer-change notice. [timerChanged] holds the timer value in seconds, 0 means off.
fun timerText(context: Context, m: Message): String {
    // A missing timer value is treated the same as 0, so it renders as "timer disabled".
    val seconds = m.timerChanged ?: 0
    // Notices from a contact name that contact as the one who changed the timer; with no contact,
    // who stays null and the "by you" strings are chosen.
    val fromThem = m.fromContact != null
    val who = if (fromThem) m.senderName else null
    // The exact round values are checked first so that they get the singular strings. Any other
    // value falls to the range branches, which truncate by integer division: 90 s gives 90/60 = 1
    // minute, and 5400 s gives 5400/3600 = 1 hour.
    return when {
        seconds == 0 -> pickTimerText(who, context, R.string.ephemeral_timer_disabled_by_you, R.string.ephemeral_timer_disabled_by_other)
        seconds == 60 -> pickTimerText(who, context, R.string.ephemeral_timer_1_minute_by_you, R.string.ephemeral_timer_1_minute_by_other)
        seconds == 3600 -> pickTimerText(who, context, R.string.ephemeral_timer_1_hour_by_you, R.string.ephemeral_timer_1_hour_by_other)
        seconds == 86400 -> pickTimerText(who, context, R.string.ephemeral_timer_1_day_by_you, R.string.ephemeral_timer_1_day_by_other)
        seconds == 604800 -> pickTimerText(who, context, R.string.ephemeral_timer_1_week_by_you, R.string.ephemeral_timer_1_week_by_other)
        // Negative values also land here, because they are below 60, and print as a seconds count.
        seconds < 60 -> pickTimerTextN(who, context, R.string.ephemeral_timer_seconds_by_you, R.string.ephemeral_timer_seconds_by_other, seconds)
        seconds < 3600 -> pickTimerTextN(who, context, R.string.ephemeral_timer_minutes_by_you, R.string.ephemeral_timer_minutes_by_other, seconds / 60)
        seconds < 86400 -> pickTimerTextN(who, context, R.string.ephemeral_timer_hours_by_you, R.string.ephemeral_timer_hours_by_other, seconds / 3600)
        seconds < 604800 -> pickTimerTextN(who, context, R.string.ephemeral_timer_days_by_you, R.string.ephemeral_timer_days_by_other, seconds / 86400)
        else -> pickTimerTextN(who, context, R.string.ephemeral_timer_weeks_by_you, R.string.ephemeral_timer_weeks_by_other, seconds / 604800)
    }
}

/**
 * who is the only format argument of the "other" string; the "you" string takes none.
 */
private fun pickTimerText(who: String?, context: Context, you: Int, other: Int): String =
    if (who == null) context.getString(you) else context.getString(other, who)

/**
 * The count is passed as a string, and always before the name, so the "other" resources must place
 * the number first and the name second.
 */
private fun pickTimerTextN(who: String?, context: Context, you: Int, other: Int, n: Int): String {
    val s = n.toString()
    return if (who == null) context.getString(you, s) else context.getString(other, s, who)
}

// Date separator in the chat.
@Composable
fun DateHeader(text: String) {
    // A full-width box centres the label, so it sits in the middle of the list whatever its
    // length.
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
    // The 32dp side padding makes long status text wrap inside a narrower centred block instead of
    // spanning the row.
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

/**
 * One chat message: a system pill, or a bubble with the sender's avatar,
 * reactions and gestures (swipe right to reply, tap, long tap).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageItem(
    m: Message,
    quoted: Message?,
    isGroup: Boolean,
    selected: Boolean,
    highlight: Boolean,
    actions: BubbleActions,
    progress: Float? = null,
) {
    val c = LocalRalteNoColors.current
    // System messages return before any drag state is set up, so they have no swipe, click,
    // selection or reaction handling.
    if (m.kind == MessageKind.System) {
        val context = LocalContext.current
        // The text is cached per message instance and rebuilt only when m changes; context is not
        // a key.
        val text = remember(m) { systemText(context, m) }
        // Packet-claimed notices get their own pill; every other system message uses the plain
        // SystemPill.
        if (m.system is SystemMsg.PacketClaimed) PacketClaimedPill(text) else SystemPill(text)
        return
    }
    val out = m.outgoing
    val density = LocalDensity.current
    // Swipe distance that triggers a reply, and the furthest the bubble can be dragged.
    val trigger = with(density) { 64.dp.toPx() }
    val max = with(density) { 96.dp.toPx() }
    // The drag offset is remembered without a key, so it survives recomposition of this row. It is
    // shared between the gesture handler, which moves it, and the reply icon and the column
    // offset, which read it.
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // The selection colour wins over the search highlight; a row that is neither gets a
    // transparent background.
    Box(
        Modifier
            .fillMaxWidth()
            .background(
                if (selected) c.selected
                else if (highlight) Color(0x33FFC107)
                else Color.Transparent
            )
            .pointerInput(m.id) {
                // The gesture loop restarts whenever m.id changes. It receives the shared offset,
                // the trigger and max distances, the actions, the haptic feedback and the
                // coroutine scope in which to animate the offset.
                with(MessageItemDragHandler(offset, trigger, actions, m, scope, max, haptic)) { invoke() }
            }
            .combinedClickable(
                onLongClick = { actions.onLongClick(m) },
                onClick = { actions.onClick(m) },
            )
            .padding(top = 1.dp, bottom = 3.dp)
    ) {
        // The reply hint appears only while the bubble is dragged to the right.
        if (offset.value > 0f) {
            // p is the drag fraction toward the trigger. At 32dp of a 64dp trigger, p = 0.5, so
            // the icon is 20·1.1 = 22dp at half opacity; past the trigger p stays at 1, giving
            // 24dp at full opacity.
            val p = (offset.value / trigger).coerceIn(0f, 1f)
            Image(
                painterResource(R.drawable.ic_reply_white_24dp),
                null,
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 16.dp)
                    .size(20.dp * (0.2f * p + 1f))
                    .alpha(p),
                colorFilter = ColorFilter.tint(c.preview),
            )
        }
        // The column follows the drag in whole pixels. The wide 32dp margin sits on the side away
        // from the sender, so outgoing bubbles hug the end edge and incoming ones the start edge.
        Column(
            Modifier
                .fillMaxWidth()
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .padding(start = if (out) 32.dp else 12.dp, end = if (out) 12.dp else 32.dp),
            horizontalAlignment = if (out) Alignment.End else Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                // Only incoming messages in a group show an avatar, which is what tells different
                // senders apart.
                if (isGroup && !out) {
                    // The avatar path is looked up once per sender id. runCatching turns any
                    // failure in the lookup into null, and a missing account or contact also gives
                    // null, so Avatar then draws without a picture.
                    val avatar = remember(m.fromContact) {
                        m.fromContact?.let { id ->
                            runCatching { RalteNo.account?.contact(id)?.avatarPath }.getOrNull()
                        }
                    }
                    Avatar(m.senderName, avatar, 36.dp)
                    Spacer(Modifier.width(6.dp))
                }
                when {
                    // A packet takes precedence over the kind. A sticker without a pending
                    // download is drawn bare. A sticker still waiting for its download goes to
                    // Bubble, which shows it as media with a download pill.
                    m.packet != null -> PacketBubble(m, m.packet, out, isGroup)
                    m.kind == MessageKind.Sticker && m.download == null -> StickerBubble(m, out)
                    else -> Bubble(m, quoted, isGroup, out, actions, progress)
                }
            }
            // The 42dp start padding equals the 36dp avatar plus its 6dp spacer, so in groups the
            // reactions line up under the bubble rather than under the avatar.
            if (m.reactions.isNotEmpty()) {
                Row(
                    Modifier.padding(start = if (isGroup && !out) 42.dp else 0.dp, top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    for (r in m.reactions) {
                        // The count appears only when more than one person reacted, for example
                        // three thumbs up show as "👍 3".
                        Text(
                            if (r.count > 1) "${r.emoji} ${r.count}" else r.emoji,
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (r.mine) Color(0xFFD7F2C4) else c.inBubble)
                                .border(1.dp, Color(0x22000000), RoundedCornerShape(12.dp))
                                .clickable { actions.onReactions(m) }
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = c.bubbleText,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}

// One chat message bubble: forwarded mark, sender name, quote, media or file
// content, progress, text and footer.
@Composable
private fun Bubble(
    m: Message,
    quoted: Message?,
    isGroup: Boolean,
    out: Boolean,
    actions: BubbleActions,
    progress: Float?,
) {
    val c = LocalRalteNoColors.current
    // The bottom corner on the sender's side is square: bottom-end for outgoing and bottom-start
    // for incoming, in the order topStart, topEnd, bottomEnd, bottomStart.
    val shape = RoundedCornerShape(12.dp, 12.dp, if (out) 0.dp else 12.dp, if (out) 12.dp else 0.dp)
    // A sticker with a pending download counts as media here whatever isMedia says, so it
    // gets the fixed media width.
    val media = m.isMedia || (m.kind == MessageKind.Sticker && m.download != null)
    // Media with no caption, quote or name fills the whole bubble, with no padding.
    val bare = media && !m.forwarded && (!isGroup || out) &&
        m.text.isBlank() && m.replyTo == null

    // Media bubbles get a fixed width. A bare one is 260dp with no padding, and a padded one is
    // 272dp minus 6dp on each side, so the media itself is 260dp wide in both cases. Other bubbles
    // size to their content, up to 300dp.
    Column(
        Modifier
            .then(if (media) Modifier.width(if (bare) 260.dp else 272.dp)
                  else Modifier.width(IntrinsicSize.Max).widthIn(max = 300.dp))
            .clip(shape)
            .background(if (out) c.outBubble else c.inBubble)
            .padding(if (bare) 0.dp else 6.dp),
    ) {
        // The forwarded mark comes first, above the sender name and the quote.
        if (m.forwarded) {
            Text(
                stringResource(R.string.forwarded),
                Modifier.padding(horizontal = 2.dp),
                fontSize = 13.sp,
                fontStyle = FontStyle.Italic,
                color = c.preview,
            )
        }
        // The name colour uses the same avatarColor as the avatar, so the name and the avatar
        // match.
        if (isGroup && !out) {
            Text(
                m.senderName,
                Modifier.padding(horizontal = 2.dp),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = avatarColor(m.senderName),
                maxLines = 1,
            )
        }
        // The quote is shown whenever replyTo is set, even if the quoted message could not be
        // found. A tap passes the replyTo value, not the message itself.
        if (m.replyTo != null) Quote(quoted, out) { actions.onQuote(m.replyTo) }

        when (m.kind) {
            // Without a caption there is no footer below, so MediaContent draws the footer over
            // the picture instead.
            MessageKind.Image, MessageKind.Gif, MessageKind.Sticker, MessageKind.Video ->
                MediaContent(m, out, m.text.isBlank(), progress) { actions.onDownload(m) }
            // With download it shows as a file to download, otherwise it plays.
            MessageKind.Voice, MessageKind.Audio ->
                if (m.download != null) FileContent(m, progress) { actions.onDownload(m) }
                else AudioPlayer(m.file.orEmpty(), m.durationMs, Modifier.width(240.dp))
            MessageKind.File -> FileContent(m, progress) { actions.onDownload(m) }
            MessageKind.Vcard -> VcardContent(m)
            else -> {}
        }

        // Progress bar only when there is no download.
        if (progress != null && m.download == null) {
            // During a download, progress is shown in the download pill or ring instead, so this
            // bar appears only when no download is pending.
            LinearProgressIndicator(
                { progress },
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp, vertical = 4.dp),
                color = Accent,
                trackColor = Color(0x22000000),
                gapSize = 0.dp,
                drawStopIndicator = {})
        }

        // Text is drawn for any kind, including captions on media, where extra vertical padding
        // keeps it off the picture and the footer.
        if (m.text.isNotBlank()) {
            // The media caption, padded above and below.
            LinkText(m.text, Modifier.padding(horizontal = 2.dp, vertical = if (media) 4.dp else 0.dp))
        }

        // Media without a caption: no footer is drawn.
        if (!(media && m.text.isBlank()))
            // The footer goes below the content in every case except media without a caption,
            // which already has the overlaid footer. This avoids drawing the time twice.
            Footer(
                m,
                out,
                Modifier
                    .align(Alignment.End)
                    .padding(top = 2.dp, end = 2.dp),
            )
    }
}

/**
 * Draws the media area at the media's own shape. The ratio is width over height, clamped to 0.5–2:
 * 1920×1080 keeps 1.78, 4000×1000 becomes 2, and 1080×3000 becomes 0.5. With a 260dp width, the
 * tallest box is therefore 520dp; an unknown size gives a square.
 */
@Composable
private fun MediaContent(
    m: Message,
    out: Boolean,
    overlayFooter: Boolean,
    progress: Float?,
    onDownload: () -> Unit,
) {
    // Aspect ratio from the media size, clamped; square when the size is unknown.
    val ratio = if (m.width > 0 && m.height > 0)
        (m.width.toFloat() / m.height).coerceIn(0.5f, 2.0f) else 1f
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(ratio)
            .clip(RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // While a download is pending, there is no file to show, so a grey fill with the download
        // pill takes the thumbnail's place.
        if (m.download != null) {
            Box(modifier = Modifier.fillMaxSize().background(Color(0xFF8E8E93)), contentAlignment = Alignment.Center) {
                DownloadPill(m, progress, onDownload)
            }
        } else {
            MediaThumbnail(
                path = m.file.orEmpty(),
                mime = m.mime.orEmpty(),
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
            )
        }
        // The play badge appears only on downloaded videos; a pending video shows the download
        // pill instead.
        if (m.kind == MessageKind.Video && m.download == null) {
            Image(
                painter = painterResource(R.drawable.ic_play_circle_fill_white_48dp),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).size(56.dp),
            )
        }
        // The overlaid footer gets a dark rounded backing, and onImage makes its text white, so it
        // stays readable on any picture.
        if (overlayFooter) {
            Footer(
                m,
                out,
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .background(Color(0x99000000), RoundedCornerShape(10.dp))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                onImage = true,
            )
        }
    }
}

/**
 * Downloaded stickers are drawn without any bubble fill: a 175dp box with Fit scaling keeps the
 * sticker's proportions. The mime defaults to image/webp when the message has none.
 */
@Composable
private fun StickerBubble(m: Message, out: Boolean) {
    Column(horizontalAlignment = if (out) Alignment.End else Alignment.Start) {
        MediaThumbnail(
            path = m.file.orEmpty(),
            mime = m.mime ?: "image/webp",
            modifier = Modifier.size(175.dp),
            contentScale = ContentScale.Fit,
        )
        // With no bubble fill behind it, the footer always gets the dark backing and white text,
        // placed under the sticker.
        Footer(
            m, out,
            Modifier
                .padding(top = 2.dp)
                .background(Color(0x99000000), RoundedCornerShape(10.dp))
                .padding(horizontal = 6.dp, vertical = 1.dp),
            onImage = true,
        )
    }
}

// Lays out the body of a file message bubble:
// a circular icon with optional download progress, followed by the file name and size line.
@Composable
private fun FileContent(
    m: Message,
    progress: Float?,
    onDownload: () -> Unit,
) {
    val c = LocalRalteNoColors.current
    // The row is at least 200dp wide. It is tappable only while a download is pending and not
    // running, so with the three download states, Available starts a download and Failed retries
    // it.
    Row(
        modifier = Modifier
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .widthIn(min = 200.dp)
            .then(
                // Only a pending, not yet running download can be started by a tap
                if (m.download != null && m.download != DownloadState.Downloading) {
                    Modifier.clickable(onClick = onDownload)
                } else {
                    Modifier
                }
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(Accent),
            contentAlignment = Alignment.Center,
        ) {
            // The ring is drawn behind the icon only while downloading; a null progress shows an
            // empty ring.
            if (m.download == DownloadState.Downloading) {
                CircularProgressIndicator(
                    progress = { progress ?: 0f },
                    modifier = Modifier.size(40.dp),
                    color = Color.White,
                    strokeWidth = 3.dp,
                    trackColor = Color(0x44FFFFFF),
                )
            }
            // The download arrow is shown whenever a download is pending, including inside the
            // ring while it runs; the file icon appears once the file is local.
            Image(
                painter = painterResource(if (m.download != null) R.drawable.ic_download_white_24dp else R.drawable.ic_insert_drive_file_white_24dp),
                contentDescription = null, modifier = Modifier.size(24.dp),
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                text = m.fileName ?: previewText(LocalContext.current, m),
                color = c.bubbleText, fontSize = 16.sp, maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The state label exists only while a download is pending. It joins the size, so 1536
            // bytes at progress 0.4 reads "1.5 KB · " followed by the downloading label and "
            // 40%".
            val stateLabel = m.download?.let { downloadLabel(it, progress) }
            Text(
                text = listOfNotNull(formatSize(m.size), stateLabel).joinToString(" · "),
                color = if (m.download == DownloadState.Failed) FailedRed else c.preview,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun DownloadPill(m: Message, progress: Float?, onDownload: () -> Unit) {
    // With no download pending, the pill draws nothing.
    val state = m.download ?: return
    // The pill is tappable unless a download is running, so it starts a download when Available
    // and retries when Failed.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0x99000000))
            .then(if (state != DownloadState.Downloading) Modifier.clickable(onClick = onDownload) else Modifier)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (state == DownloadState.Downloading) {
            CircularProgressIndicator(
                progress = { progress ?: 0f },
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
                trackColor = Color(0x44FFFFFF),
            )
        } else {
            Image(painterResource(R.drawable.ic_download_white_24dp), contentDescription = null, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(8.dp))
        // The state label and the size are separated by two spaces, for example the download label
        // followed by "  5.0 MB".
        Text(
            text = downloadLabel(state, progress) + "  " + formatSize(m.size),
            color = if (state == DownloadState.Failed) Color(0xFFFF8A80) else Color.White,
            fontSize = 14.sp,
        )
    }
}

/**
 * This is composable only because stringResource must be called from composition.
 */
@Composable
private fun downloadLabel(state: DownloadState, progress: Float?): String = when (state) {
    DownloadState.Available -> stringResource(R.string.download)
    // progress is a fraction from 0 to 1 and is shown rounded to a whole percent, so 0.426 shows "
    // 43%"; a null progress adds no percent. The when has no else, so a new DownloadState value
    // needs a branch here.
    DownloadState.Downloading -> stringResource(R.string.downloading) + (progress?.let { " ${((it) * 100f).roundToInt()}%" } ?: "")
    DownloadState.Failed -> stringResource(R.string.download_failed)
}

/** Contact card: avatar, the contact's name and a "contact" caption. */
@Composable
private fun VcardContent(m: Message) {
    // A missing contact card gives an empty name, which Avatar and the name text both receive.
    val c = LocalRalteNoColors.current
    val name = m.vcard?.name ?: ""
    Row(
        Modifier.padding(4.dp).widthIn(min = 180.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No avatar path is passed, so the contact always gets a generated avatar.
        Avatar(name, null, 44.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                text = name,
                color = c.bubbleText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Text(
                text = stringResource(R.string.contact),
                color = c.preview,
                fontSize = 13.sp,
            )
        }
    }
}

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
    // Over a photo the footer is always white. Otherwise it uses the meta colour of the bubble
    // side, so it matches the outgoing or incoming fill.
    val meta =
        if (onImage) Color.White // over a photo, always white
        else if (out) c.outMeta else c.inMeta
    Row(
        modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lock icon is drawn on every footer, in the same tint as the time.
        Image(
            painterResource(R.drawable.msg_encr_out), null, Modifier.size(10.dp),
            colorFilter = ColorFilter.tint(meta)
        )
        Spacer(Modifier.width(4.dp))
        Text(bubbleTime(ctx, m.time), color = meta, fontSize = 12.sp)
        // Only outgoing messages show a delivery state, after a small gap following the time.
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
    // The link scan runs once per distinct text; it is rerun only when the text changes.
    val annotated = remember(text) { linkify(text) }
    Text(annotated, modifier, color = c.bubbleText, fontSize = 16.sp, lineHeight = 21.sp)
}

private val PROXY_LINK = Regex("(?i)\\b(?:ss|socks5h?|tg)://\\S+")

/**
 * Collects proxy matches and Android WEB_URL matches as inclusive ranges. The two sets can
 * overlap, and the overlaps are left for linkify to resolve.
 */
private fun linkRanges(text: String): List<IntRange> {
    val web = Patterns.WEB_URL.matcher(text)
    val ranges = PROXY_LINK.findAll(text).map { it.range }.toMutableList()
    while (web.find()) {
        // Matcher end is exclusive, so until turns it into an inclusive range like the regex
        // ranges.
        ranges += web.start() until web.end()
    }
    // sortedBy is stable and the proxy ranges were added first, so when both patterns start at the
    // same index, the proxy match is used and the web match is skipped.
    return ranges.sortedBy { it.first }
}

/**
 * i is the index of the first character not yet appended; links are taken in start order, and each
 * one moves i past itself.
 */
private fun linkify(text: String): AnnotatedString = buildAnnotatedString {
    var i = 0
    val linkStyles = TextLinkStyles(
        SpanStyle(color = Accent, textDecoration = TextDecoration.Underline)
    )
    for (r in linkRanges(text)) {
        // skip ranges overlapping an already linked one
        if (r.first < i) continue
        // The plain text between the previous link and this one is appended without a link.
        append(text.substring(i, r.first))
        val raw = text.substring(r)
        val link = if (raw.contains("://")) raw else "https://$raw"
        // invites and proxy links are handled in-app, the rest opens as a URL
        val annotation =
            if (parseInvite(link) != null || isTappableProxyLink(link)) LinkAnnotation.Clickable(
                "link",
                linkStyles
            ) { RalteNo.pendingLink.value = link }
            else LinkAnnotation.Url(link, linkStyles)
        // The link wraps the raw matched text, so the annotation covers exactly what is displayed.
        withLink(annotation) { append(raw) }
        // IntRange.last is inclusive, so a range of 6..16 moves i to 17.
        i = r.last + 1
    }
    // The tail after the last link is appended; with no links at all, this appends the whole text.
    append(text.substring(i))
}

// Quoted-message bubble: accent bar, sender name, preview text and an optional media thumbnail.
@Composable
fun Quote(quoted: Message?, out: Boolean, onClick: () -> Unit) {
    val c = LocalRalteNoColors.current
    val ctx = LocalContext.current
    // A quoted message without a contact is the user's own, so it is labelled with the self
    // string; a missing quote gives an empty name.
    val name = quoted?.let { if (it.fromContact == null) stringResource(R.string.self) else it.senderName }.orEmpty()
    // A missing quote also makes quoted?.fromContact null, so it gets the quote bar colour; quotes
    // from contacts use the sender's avatar colour.
    val accent = if (quoted?.fromContact == null) c.quoteBar else avatarColor(name)
    // The row height is IntrinsicSize.Min, so the accent bar's fillMaxHeight matches the text
    // column instead of filling the whole bubble.
    Row(
        Modifier.padding(bottom = 4.dp).fillMaxWidth().height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(4.dp))
            .background(if (out) Color(0x14000000) else Color(0x0F000000))
            .clickable { onClick() },
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(accent))
        Column(Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 4.dp)) {
            if (quoted != null) {
                Text(name, color = accent, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                Text(
                    previewText(ctx, quoted), color = c.bubbleText, fontSize = 14.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            } else {
                Text(stringResource(R.string.ConversationFragment_quoted_message_not_found), color = c.preview, fontSize = 14.sp)
            }
        }
        // The thumbnail appears only for media that is already local, because a pending download
        // has no file to draw.
        if (quoted != null && quoted.isMedia && quoted.download == null) {
            MediaThumbnail(
                quoted.file ?: "", quoted.mime ?: "",
                Modifier.size(44.dp).padding(2.dp).clip(RoundedCornerShape(4.dp)),
            )
        }
    }
}

/**
 * Strip shown above the composer while replying to [m]: sender, preview text,
 * an optional media thumbnail and a close button.
 */
@Composable
fun ReplyStrip(m: Message, onClose: () -> Unit) {
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    // The name and colour follow the same rule as Quote: the self string and the quote bar colour
    // for the user's own messages, the sender's name and avatar colour otherwise.
    val name = if (m.fromContact == null) stringResource(R.string.self) else m.senderName
    val stripeColor = if (m.fromContact == null) c.quoteBar else avatarColor(name)
    // The IntrinsicSize.Min height lets the 3dp stripe stretch to the height of the text column.
    Row(
        Modifier.fillMaxWidth().background(c.inputBar).padding(start = 16.dp, top = 8.dp)
            .height(IntrinsicSize.Min), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(stripeColor))
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(name, color = stripeColor, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Text(
                previewText(context, m), color = c.text, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Media messages add a 40dp thumbnail from their file path; a missing path or mime is
        // passed as an empty string.
        if (m.isMedia) {
            MediaThumbnail(
                m.file ?: "", m.mime ?: "",
                Modifier.size(40.dp).clip(RoundedCornerShape(4.dp)),
            )
        }
        // The close icon ends the row and calls onClose.
        ToolbarIcon(R.drawable.ic_close_white_24dp, onClose, c.preview)
    }
}

// Bolds every case-insensitive occurrence of query in text.
fun highlighted(text: String, query: String): AnnotatedString = buildAnnotatedString {
    // first is the index of the first character not yet appended.
    var first = 0
    // An empty query skips the loop entirely; otherwise indexOf would keep finding index first,
    // first would never advance, and the loop would never end.
    while (query.isNotEmpty()) {
        val index = text.indexOf(query, first, ignoreCase = true)
        if (index < 0) break
        append(text.substring(first, index))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            // The bold span copies the original text, not the query, so "Hello hello" searched for
            // "HELLO" bolds both words in their own case.
            append(text.substring(index, index + query.length))
        }
        // The search resumes after the match, so matches never overlap: "aaa" with "aa" bolds only
        // the first two letters.
        first = index + query.length
    }
    append(text.substring(first))
}
