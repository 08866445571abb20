/*
 * Encodes AutoDownload as a four-byte int holding ordinal plus one, and decodes it back.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeAutoDownload : FfiConverterRustBuffer<AutoDownload> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 1 maps to the first constant; 0, a negative value or one past the last constant
        // misses the array and is rethrown below.
        AutoDownload.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: AutoDownload) = 4UL

    override fun write(value: AutoDownload, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
