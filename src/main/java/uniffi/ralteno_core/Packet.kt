package uniffi.ralteno_core

/**
 * A packet shown in a chat. `kind`: [PacketKind.RED_PACKET] or [PacketKind.TRANSFER]; `creator`/`mine` record who created it and whether the current user did.
 */
data class Packet(
    var `kind`: PacketKind,
    var `packetId`: String,
    var `chainId`: ULong,
    var `tokenId`: String?,
    var `symbol`: String,
    var `amount`: String,
    var `count`: UInt,
    var `text`: String,
    var `tx`: String,
    var `creator`: String,
    var `mine`: Boolean,
    var `status`: PacketStatus
) {
    /**
     * The empty companion lets extension functions attach to Packet; equality spans all twelve
     * fields.
     */
    companion object;
}
