/*
 * Serializes a nullable Long for RustBuffers as a presence tag, then FfiConverterLong's 8 bytes;
 * read, allocationSize and write must agree on this layout.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

/**
 * A tag byte, 0 for null or 1 followed by the value.
 */
public object FfiConverterOptionalLong: FfiConverterRustBuffer<kotlin.Long?> {
    override fun read(buf: ByteBuffer): kotlin.Long? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterLong.read(buf)
    }

    override fun allocationSize(value: kotlin.Long?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // Example: null takes 1 byte, and 42 takes 1 + 8 = 9.
            return 1UL + FfiConverterLong.allocationSize(value)
        }
    }

    override fun write(value: kotlin.Long?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterLong.write(value, buf)
        }
    }
}
