/*
 * Immutable value for one group member, where contactId and avatarPath may be null.
 */
package org.ralteno.v2.core

data class GroupMember(
    val contactId: Int?,
    val name: String,
    val account: String,
    val address: String,
    val avatarPath: String?,
    val admin: Boolean,
)
