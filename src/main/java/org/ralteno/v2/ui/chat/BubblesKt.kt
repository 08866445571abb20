package org.ralteno.v2.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R
import org.ralteno.v2.core.Message
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.ui.common.avatarColor
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.theme.accent
import org.ralteno.v2.ui.voice.AudioPlayer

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
    // Corners are listed clockwise from top-start, so the bottom corner on the sender's side is
    // square: bottom-end for outgoing, bottom-start for incoming.
    val shape = RoundedCornerShape(12.dp, 12.dp, if (out) 0.dp else 12.dp, if (out) 12.dp else 0.dp)
    // A sticker with a pending download counts as media here whatever isMedia() returns, so it
    // gets the fixed media width.
    val media = m.isMedia() || (m.kind == MessageKind.Sticker && m.download != null)
    // Медиа без подписи, цитаты и имени занимает пузырь целиком, без отступов.
    val bare = media && !m.forwarded && (!isGroup || out) &&
        m.text.isBlank() && m.replyTo == null

    // Media takes a fixed width. The padded width is 272 = 260 + 2 × 6dp, so the media inside
    // stays 260dp either way. Other bubbles size to their content, up to 300dp.
    Column(
        Modifier
            .then(if (media) Modifier.width(if (bare) 260.dp else 272.dp)
                  else Modifier.width(IntrinsicSize.Max).widthIn(max = 300.dp))
            .clip(shape)
            .background(if (out) c.outBubble else c.inBubble)
            .padding(if (bare) 0.dp else 6.dp),
    ) {
        if (m.forwarded) {
            Text(
                stringResource(R.string.forwarded),
                Modifier.padding(horizontal = 2.dp),
                fontSize = 13.sp,
                fontStyle = FontStyle.Italic,
                color = c.preview,
            )
        }
        // Same condition that keeps a group bubble from being bare: only incoming group messages
        // show a name.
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
        // Drawn whenever replyTo is set, even if quoted is null.
        if (m.replyTo != null) Quote(quoted, out) { actions.onQuote(m.replyTo) }

        when (m.kind) {
            // The blank-text flag tells the media that no caption or footer follows it.
            MessageKind.Image, MessageKind.Gif, MessageKind.Sticker, MessageKind.Video ->
                MediaContent(m, out, m.text.isBlank(), progress) { actions.onDownload(m) }
            // С download — показываем как файл для скачивания, иначе играем.
            MessageKind.Voice, MessageKind.Audio ->
                if (m.download != null) FileContent(m, progress) { actions.onDownload(m) }
                else AudioPlayer(m.file.orEmpty(), m.durationMs, Modifier.width(240.dp))
            MessageKind.File -> FileContent(m, progress) { actions.onDownload(m) }
            MessageKind.Vcard -> VcardContent(m)
            else -> {}
        }

        // Полоска прогресса — только когда нет download.
        if (progress != null && m.download == null) {
            val p = progress
            LinearProgressIndicator(
                { p },
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp, vertical = 4.dp),
                color = accent,
                trackColor = Color(0x22000000),
                gapSize = 0.dp,
                drawStopIndicator = {})
        }

        if (m.text.isNotBlank()) {
            // Подпись к медиа — с отступом сверху и снизу.
            LinkText(m.text, Modifier.padding(horizontal = 2.dp, vertical = if (media) 4.dp else 0.dp))
        }

        // Медиа без подписи — футер не рисуем.
        if (!(media && m.text.isBlank()))
            Footer(
                m,
                out,
                Modifier
                    .align(Alignment.End)
                    .padding(top = 2.dp, end = 2.dp),
            )
    }
}
