/*
 * Maps each MediaQuality to its ordinal plus one as a four-byte int, and back.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeMediaQuality : FfiConverterRustBuffer<MediaQuality> {
    override fun read(buf: ByteBuffer) = try {
        // A wire value of 1 picks the first constant. A value of 0 or one past the last constant
        // becomes a RuntimeException.
        MediaQuality.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: MediaQuality) = 4UL

    override fun write(value: MediaQuality, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
