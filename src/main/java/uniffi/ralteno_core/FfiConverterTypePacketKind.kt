/*
 * Stores a PacketKind as a four-byte int holding its declaration position plus one.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypePacketKind: FfiConverterRustBuffer<PacketKind> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 1 selects the first entry; a stored 0 gives index -1 and ends in the
        // RuntimeException below.
        PacketKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: PacketKind) = 4UL

    override fun write(value: PacketKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
