package org.ralteno.v2.ui.chat

import org.ralteno.v2.core.Message

/** Callbacks for interactions with a message bubble. */
class BubbleActions(
    val onClick: (Message) -> Unit,
    val onLongClick: (Message) -> Unit,
    val onReply: (Message) -> Unit,
    val onQuote: (Int) -> Unit,
    val onReactions: (Message) -> Unit,
    val onReact: (Message, String) -> Unit,
    val onDownload: (Message) -> Unit,
)
