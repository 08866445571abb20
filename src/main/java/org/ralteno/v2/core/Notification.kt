package org.ralteno.v2.core

/**
 * Data for a system notification about a message: the chat and sender it came from, its
 * content, an optional reaction, and whether the chat is muted or the user was mentioned.
 */
data class Notification(
    val accountId: Int,
    val chatId: Int,
    val msgId: Int,
    val chatName: String,
    val senderName: String,
    val isGroup: Boolean,
    val kind: MessageKind,
    val text: String,
    val reaction: String?,
    val muted: Boolean,
    val mention: Boolean,
)
