/*
 * Serializes a nullable MessageKind for RustBuffers: a presence tag first, then
 * FfiConverterTypeMessageKind's encoding when the value is there.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

/**
 * A tag byte, 0 for null or 1 followed by the value.
 */
public object FfiConverterOptionalTypeMessageKind: FfiConverterRustBuffer<MessageKind?> {
    override fun read(buf: ByteBuffer): MessageKind? {
        // Any nonzero tag counts as present, so the next bytes are handed to
        // FfiConverterTypeMessageKind.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeMessageKind.read(buf)
    }

    override fun allocationSize(value: MessageKind?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeMessageKind.allocationSize(value)
        }
    }

    override fun write(value: MessageKind?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeMessageKind.write(value, buf)
        }
    }
}
