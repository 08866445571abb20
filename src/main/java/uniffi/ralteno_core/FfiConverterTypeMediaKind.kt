/*
 * Encodes a MediaKind as a four-byte int equal to its ordinal plus one, and decodes that int back.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeMediaKind : FfiConverterRustBuffer<MediaKind> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 gives index 0. Values out of range, such as 0, end as a RuntimeException.
        MediaKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: MediaKind) = 4UL

    override fun write(value: MediaKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
