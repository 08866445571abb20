/*
 * Immutable snapshot of one chat's identity and state flags, compared and copied by value.
 */
package org.ralteno.v2.core

/**
 * Only the first six fields are required; omitted ones describe a sendable, unarchived, unmuted
 * chat counting zero members.
 */
data class Chat(
    val id: Int,
    val name: String,
    val avatarPath: String?,
    val isGroup: Boolean,
    val contactId: Int?,
    val verified: Boolean,
    val isSelf: Boolean = false,
    val isDevice: Boolean = false,
    val isRequest: Boolean = false,
    val canSend: Boolean = true,
    val archived: Boolean = false,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val mutedUntil: Long? = null,
    val ephemeralSeconds: Int = 0,
    val blocked: Boolean = false,
    val memberCount: Int = 0,
)
