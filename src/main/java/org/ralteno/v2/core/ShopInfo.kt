package org.ralteno.v2.core

/** Shop folder payload: address, token balance, opening cost and readiness. */
data class ShopInfo(
    val address: String,
    val balance: String,
    val openCost: String,
    val ready: Boolean,
    val name: String?,
    val appUrl: String?,
    val shareUrl: String?,
)
