/*
 * Serializes a nullable SystemMessage for RustBuffers by putting a presence tag in front of
 * FfiConverterTypeSystemMessage's encoding, and reads it back in the same order.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

/**
 * A tag byte, 0 for null or 1 followed by the value.
 */
internal object FfiConverterOptionalTypeSystemMessage: FfiConverterRustBuffer<SystemMessage?> {
    override fun read(buf: ByteBuffer): SystemMessage? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeSystemMessage.read(buf)
    }

    override fun allocationSize(value: SystemMessage?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The size of a present value is the tag byte plus whatever
            // FfiConverterTypeSystemMessage reports.
            return 1UL + FfiConverterTypeSystemMessage.allocationSize(value)
        }
    }

    override fun write(value: SystemMessage?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeSystemMessage.write(value, buf)
        }
    }
}
