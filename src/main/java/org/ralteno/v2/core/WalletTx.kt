package org.ralteno.v2.core

/**
 * One wallet transaction record: target chain and token, recipient, amount,
 * resulting transaction hash, creation time and whether it came from a dapp.
 */
data class WalletTx(
    val chainId: Long,
    val tokenId: String,
    val to: String,
    val amount: String,
    val txHash: String,
    val createdAt: Long,
    val dapp: Boolean = false,
)
