/*
 * Serializes a nullable MessageState for RustBuffers by putting a presence tag in front of
 * FfiConverterTypeMessageState's encoding; the three methods must agree on this layout.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

/**
 * A tag byte, 0 for null or 1 followed by the value.
 */
public object FfiConverterOptionalTypeMessageState: FfiConverterRustBuffer<MessageState?> {
    override fun read(buf: ByteBuffer): MessageState? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeMessageState.read(buf)
    }

    override fun allocationSize(value: MessageState?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // A null value takes 1 byte; a present one takes 1 byte plus what
            // FfiConverterTypeMessageState reports.
            return 1UL + FfiConverterTypeMessageState.allocationSize(value)
        }
    }

    override fun write(value: MessageState?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeMessageState.write(value, buf)
        }
    }
}
