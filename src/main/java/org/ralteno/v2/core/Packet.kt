package org.ralteno.v2.core

/** One chip message (red packet or transfer), fully described, together with its current status. */
data class Packet(
    val kind: PacketKind,
    val packetId: String,
    val chainId: Long,
    val tokenId: String?,
    val symbol: String,
    val amount: String,
    val count: Int,
    val text: String,
    val tx: String,
    val creator: String,
    val mine: Boolean,
    val status: PacketStatus,
)
