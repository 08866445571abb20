/*
 * Encodes a PacketState as a four-byte int one above its ordinal, so the entries must keep their
 * declared order.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypePacketState: FfiConverterRustBuffer<PacketState> {
    override fun read(buf: ByteBuffer) = try {
        // Zero, a negative value, or a value above the entry count falls outside values() and is
        // rethrown as a RuntimeException.
        PacketState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: PacketState) = 4UL

    override fun write(value: PacketState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
