package org.ralteno.v2.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R
import org.ralteno.v2.core.Message
import org.ralteno.v2.ui.common.avatarColor
import org.ralteno.v2.ui.media.MediaThumbnail
import org.ralteno.v2.ui.theme.LocalRalteNoColors

// Quoted-message bubble: accent bar, sender name, preview text and an optional media thumbnail.
@Composable
fun Quote(quoted: Message?, out: Boolean, onClick: () -> Unit) {
    val c = LocalRalteNoColors.current
    val ctx = LocalContext.current
    // An empty name results only when quoted is null.
    val name = quoted?.let { if (it.fromContact == null) stringResource(R.string.self) else it.senderName }.orEmpty()
    // A missing quote also takes this branch, since the safe call yields null, so missing quotes
    // and own messages share quoteBar. Only quotes from a contact get a colour derived from the
    // sender name.
    val accent = if (quoted?.fromContact == null) c.quoteBar else avatarColor(name)
    // Min intrinsic height fixes the row to its tallest child, so the 3dp accent bar's
    // fillMaxHeight spans the text instead of collapsing. Outgoing bubbles get alpha 0x14 (about
    // 8%) black, incoming 0x0F (about 6%).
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
        // The thumbnail appears only for media with a null download. A null file or mime is passed
        // as an empty string.
        if (quoted != null && quoted.isMedia && quoted.download == null) {
            MediaThumbnail(
                quoted.file ?: "", quoted.mime ?: "",
                Modifier.size(44.dp).padding(2.dp).clip(RoundedCornerShape(4.dp)),
            )
        }
    }
}
