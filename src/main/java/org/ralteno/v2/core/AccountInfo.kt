/*
 * Immutable account record; bio, tag, muted and unread default to empty, false and zero.
 */
package org.ralteno.v2.core

data class AccountInfo(
    val id: Int,
    val address: String,
    val account: String,
    val name: String,
    val avatarPath: String?,
    val node: String,
    val bio: String = "",
    val muted: Boolean = false,
    val tag: String = "",
    val unread: Int = 0
)
