package org.ralteno.v2.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R
import org.ralteno.v2.core.Message
import org.ralteno.v2.ui.common.Avatar
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/**
 * One chat message, rendered per its `kind`. Sent messages align end,
 * received messages align start.
 */
@Composable
fun MessageBubble(
    m: Message,
    otherName: String,
    conversationManager: ConversationManager = LocalConversationManager.current,
    onLongPress: (() -> Unit)? = null,
) {
    val c = LocalRalteNoColors.current
    val sent = m.isOutgoing
    // The same shape drives the clip and the proximity border, so the two always line up.
    val shape = if (sent) shapes.Bubble.Out else shapes.Bubble.In
    // Proximity border: black in dark theme, the bubble fill in light theme.
    val border = BorderStroke(3.dp, if (c.dark) Color.Black else c.bubbleFill)
    // The reveal flag is keyed on the message id, so a bubble reused for a different message
    // starts unrevealed. It lives only in this composition.
    var colored by remember(m.id) { mutableStateOf(false) }

    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (sent) Arrangement.End else Arrangement.Start) {
        // The order matters: the clip comes before the background so the fill follows the bubble
        // shape, and the padding comes last so it insets the content inside the fill.
        Box(
            Modifier
                .clip(shape)
                .then(if (m.kind == MessageKind.PROXIMITY) Modifier.border(border, shape) else Modifier)
                // A proximity message shows its colored strokes only after a long-press; once
                // revealed, a tap clears the reveal. Every other kind just responds to long-press.
                .pointerInput(onLongPress, m.kind) {
                    val proximity = m.kind == MessageKind.PROXIMITY
                    // When there is no long-press handler and the message is not a proximity
                    // message, no gesture detector is installed and taps pass through.
                    if (onLongPress == null && !proximity) return@pointerInput
                    detectTapGestures(
                        onLongPress = {
                            onLongPress?.invoke()
                            if (proximity && !colored) colored = true
                        },
                        onTap = if (proximity && colored) {
                            {
                                colored = false
                                // Clearing the reveal resets both the local flag and the manager's
                                // state for this message id.
                                conversationManager.clearReveal(m.id)
                            }
                        } else null,
                    )
                }
                .background(if (sent) c.bubbleFill else c.incomingFill)
                .padding(10.dp),
        ) {
            when (m.kind) {
                MessageKind.TEXT -> Text(
                    text = m.content,
                    color = if (sent) c.bubbleText else c.incomingText,
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                )

                MessageKind.PROXIMITY -> ProximityBubble(sent, otherName, m, conversationManager, colored)
                MessageKind.PINNED -> PinnedContent(m)
                MessageKind.VCARD -> VcardContent(m)
                MessageKind.VIEW_ONCE -> ViewOnceContent(sent, m)
                MessageKind.SANDBOX -> SandboxCard(
                    png = m.sandboxPNGData,
                    fileName = m.sandboxFileName,
                    isEnlarged = m.isEnlargedSandbox,
                    manager = conversationManager,
                    messageId = m.id,
                    textColor = if (sent) c.bubbleText else c.incomingText,
                )
            }
        }
    }
}

/** Contact card: avatar, the contact's name and a "contact" caption. */
@Composable
private fun VcardContent(m: Message) {
    val c = LocalRalteNoColors.current
    // A message without a vcard shows a blank name and avatar instead of failing.
    val name = m.vcard?.name ?: ""
    // The card is at least 180dp wide, even for short names.
    Row(
        Modifier.padding(4.dp).widthIn(min = 180.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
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
