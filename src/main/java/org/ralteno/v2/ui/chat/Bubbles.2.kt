package org.ralteno.v2.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Message
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.core.SystemMsg
import org.ralteno.v2.ui.common.Avatar
import org.ralteno.v2.ui.packets.PacketBubble
import org.ralteno.v2.ui.packets.PacketClaimedPill
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/**
 * One chat message: a system pill, or a bubble with the sender's avatar,
 * reactions and gestures (swipe right to reply, tap, long tap).
 */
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
    if (m.kind == MessageKind.System) {
        val context = LocalContext.current
        val text = remember(m) { systemText(context, m) }
        if (m.system is SystemMsg.PacketClaimed) PacketClaimedPill(text) else SystemPill(text)
        // System messages return here, so they get no swipe, click, selection or reactions.
        return
    }
    val out = m.outgoing
    val density = LocalDensity.current
    // Swipe distance that triggers a reply, and the furthest the bubble can be dragged.
    val trigger = with(density) { 64.dp.toPx() }
    val max = with(density) { 96.dp.toPx() }
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    Box(
        Modifier
            .fillMaxWidth()
            .background(
                if (selected) c.selected
                else if (highlight) Color(0x33FFC107)
                else Color.Transparent
            )
            .pointerInput(m.id) {
                // Set once the drag first reaches the trigger, so the haptic plays only once per
                // drag. It is reset at each drag start.
                var fired = false
                detectHorizontalDragGestures(
                    onDragStart = { fired = false },
                    onDragEnd = {
                        if (offset.value >= trigger) actions.onReply(m)
                        scope.launch { offset.animateTo(0f) }
                    },
                    onDragCancel = { scope.launch { offset.animateTo(0f) } },
                ) { change, dragAmount ->
                    change.consume()
                    // Clamped to 0..max, so only rightward drags move the bubble, and never more
                    // than 96dp.
                    val next = (offset.value + dragAmount).coerceIn(0f, max)
                    if (!fired && next >= trigger) {
                        fired = true
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                    // snapTo suspends, so each drag event launches its own update in the
                    // composition's scope.
                    scope.launch { offset.snapTo(next) }
                }
            }
            .combinedClickable(
                onLongClick = { actions.onLongClick(m) },
                onClick = { actions.onClick(m) },
            )
            .padding(top = 1.dp, bottom = 3.dp)
    ) {
        // The reply icon shows only while the bubble is dragged or animating back.
        if (offset.value > 0f) {
            // p ramps from 0 to 1 over the first 64dp of drag. At 32dp, p = 0.5, so the icon is
            // 22dp and half opaque. From 64dp on it stays at 24dp and fully opaque.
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
        Column(
            Modifier
                .fillMaxWidth()
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .padding(start = if (out) 32.dp else 12.dp, end = if (out) 12.dp else 32.dp),
            horizontalAlignment = if (out) Alignment.End else Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                if (isGroup && !out) {
                    // Looked up again only when the sender changes. Any failure in the lookup
                    // leaves the avatar null.
                    val avatar = remember(m.fromContact) {
                        m.fromContact?.let { id ->
                            runCatching { RalteNo.account?.contact(id)?.avatarPath }.getOrNull()
                        }
                    }
                    Avatar(m.senderName, avatar, 36.dp)
                    Spacer(Modifier.width(6.dp))
                }
                when {
                    // A packet takes precedence over the message kind.
                    m.packet != null -> PacketBubble(m, m.packet, out, isGroup)
                    // Stickers with a download set fall through to the regular bubble, which
                    // receives the progress.
                    m.kind == MessageKind.Sticker && m.download == null -> StickerBubble(m, out)
                    else -> Bubble(m, quoted, isGroup, out, actions, progress)
                }
            }
            if (m.reactions.isNotEmpty()) {
                Row(
                    Modifier.padding(start = if (isGroup && !out) 42.dp else 0.dp, top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    for (r in m.reactions) {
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
