package uniffi.ralteno_core

/**
 * Lifecycle state of a packet.
 */

enum class PacketState {

    /**
     * Reordering these entries changes their ordinal values and compareTo results.
     */
    CREATING,
    OPEN,
    FINISHED,
    EXPIRED,
    REFUNDED,
    FAILED;
    companion object
}
