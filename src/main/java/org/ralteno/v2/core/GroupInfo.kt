/*
 * Immutable value holding one group chat's id, name, optional avatar, member list and two
 * membership flags.
 */
package org.ralteno.v2.core

data class GroupInfo(
    val chatId: Int,
    val name: String,
    val avatarPath: String?,
    val members: List<GroupMember>,
    val isMember: Boolean,
    val isAdmin: Boolean,
)
