package org.ralteno.v2.core

/** Kind of chip message: a red packet or a transfer. */
enum class PacketKind {
    /**
     * valueOf matches these exact names, so renaming breaks lookups by stored name.
     */
    RedPacket,
    Transfer,
}
