package org.ralteno.v2.core

/**
 * Consolidated packet status: state, claim tallies,
 * my share, and what actions are available.
 */
data class PacketStatus(
    val state: PacketState,
    val claimedCount: Int,
    val totalCount: Int,
    val claimedAmount: String,
    val myAmount: String?,
    val canClaim: Boolean,
    val canRefund: Boolean,
    val expiresAt: Long?,
    val records: List<ClaimRecord>,
    val checkedAt: Long,
)
