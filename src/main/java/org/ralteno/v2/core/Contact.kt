package org.ralteno.v2.core

/**
 * Equality and copy() cover every field, including bio, lastSeen and blocked.
 */
data class Contact(
    val id: Int, val account: String, val address: String, val name: String,
    val avatarPath: String?, val verified: Boolean,
    /** May be empty. */
    val bio: String = "",
    /** May be null. */
    val lastSeen: Long? = null,
    val blocked: Boolean = false,
)
