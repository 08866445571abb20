package uniffi.ralteno_core

/**
 * Which packet style a packet renders as. Exactly two values: [PacketKind.RED_PACKET], [PacketKind.TRANSFER].
 */

enum class PacketKind {

    /**
     * A red packet.
     */
    RED_PACKET,
    /**
     * A transfer packet.
     */
    TRANSFER;
    /**
     * The semicolon after TRANSFER is required because a member follows the entries.
     */
    companion object
}
