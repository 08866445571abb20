package org.ralteno.v2.core

/**
 * A wallet balance for one token.
 */
data class Balance(val tokenId: String, val amount: String?)
