package org.ralteno.v2.core

/**
 * Every field from archived on has a default, so callers may leave them out; put new fields after
 * these with defaults, or existing positional calls stop compiling.
 */
data class ChatSummary(
    val id: Int, val name: String, val avatarPath: String?, val isGroup: Boolean,
    val lastText: String?, val lastTime: Long, val lastState: MessageState?,
    val unread: Int, val pinned: Boolean, val muted: Boolean, val draft: String?,
    val archived: Boolean = false,
    /** The profile's own self-chat. */
    val isSelf: Boolean = false,
    /** The device chat. */
    val isDevice: Boolean = false,
    /** A contact request. */
    val isRequest: Boolean = false,
    /** Kind of the most recent message. */
    val lastKind: MessageKind? = null,
    /** Whether that last message was sent by us. */
    val lastFromMe: Boolean = false,
    /** When the counterpart was last seen, may be null. */
    val lastSeen: Long? = null,
    /** Who the last message is from. */
    val lastSender: String? = null,
)
