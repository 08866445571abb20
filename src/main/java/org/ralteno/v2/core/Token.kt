package org.ralteno.v2.core

/**
 * Equality covers every field, so a matching id alone does not make two tokens equal.
 */
data class Token(
    val id: String,
    val chainId: Long,
    val chainName: String,
    val symbol: String,
    /** Token address; may be `null`. */
    val address: String?,
    val decimals: Int,
    val packets: Boolean,
)
