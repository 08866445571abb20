/*
 * Serializes a nullable Packet for RustBuffers as a presence tag, then FfiConverterTypePacket's
 * encoding when the value is present.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

/**
 * A tag byte, 0 for null or 1 followed by the value.
 */
public object FfiConverterOptionalTypePacket: FfiConverterRustBuffer<Packet?> {
    override fun read(buf: ByteBuffer): Packet? {
        // Any nonzero tag is read as present, and the packet bytes that follow are left to
        // FfiConverterTypePacket.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypePacket.read(buf)
    }

    override fun allocationSize(value: Packet?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypePacket.allocationSize(value)
        }
    }

    override fun write(value: Packet?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypePacket.write(value, buf)
        }
    }
}
