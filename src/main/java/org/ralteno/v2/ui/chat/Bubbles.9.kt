package org.ralteno.v2.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R
import org.ralteno.v2.core.Message
import org.ralteno.v2.ui.common.ToolbarIcon
import org.ralteno.v2.ui.common.avatarColor
import org.ralteno.v2.ui.media.MediaThumbnail
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/**
 * Strip shown above the composer while replying to [m]: sender, preview text,
 * an optional media thumbnail and a close button.
 */
@Composable
fun ReplyStrip(m: Message, onClose: () -> Unit) {
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    // A null fromContact marks the user's own message, which gets the self label and the fixed
    // quoteBar colour instead of a name-derived one.
    val name = if (m.fromContact == null) stringResource(R.string.self) else m.senderName
    val cstripe = if (m.fromContact == null) c.quoteBar else avatarColor(name)
    // IntrinsicSize.Min gives the row a bounded height, so the fillMaxHeight stripe spans exactly
    // the two text lines.
    Row(
        Modifier.fillMaxWidth().background(c.inputBar).padding(start = 16.dp, top = 8.dp)
            .height(IntrinsicSize.Min), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(cstripe))
        // The weight takes the leftover width, keeping the thumbnail and close icon at the end.
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(name, color = cstripe, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Text(
                previewText(context, m), color = c.text, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (m.isMedia()) {
            MediaThumbnail(
                m.file ?: "", m.mime ?: "",
                Modifier.size(40.dp).clip(RoundedCornerShape(4.dp)),
            )
        }
        ToolbarIcon(R.drawable.ic_close_white_24dp, onClose, c.preview)
    }
}

// Bolds every case-insensitive occurrence of query in text.
fun highlighted(text: String, query: String): AnnotatedString = buildAnnotatedString {
    var first = 0
    // An empty query would match at the same index forever without advancing, so it skips the loop
    // and returns the text unbolded.
    while (query.isNotEmpty()) {
        val index = text.indexOf(query, first, ignoreCase = true)
        if (index < 0) break
        append(text.substring(first, index))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            // Slices the match from text rather than appending query, so the original casing is
            // kept: "Hello hello" with "HELLO" bolds both words as written.
            append(text.substring(index, index + query.length))
        }
        // Searching resumes after the match, so matches never overlap: "aaa" with "aa" bolds only
        // the first two letters.
        first = index + query.length
    }
    // Adds the tail after the last match, or the whole text when nothing matched.
    append(text.substring(first))
}
