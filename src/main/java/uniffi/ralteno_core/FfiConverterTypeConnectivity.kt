/*
 * Encodes a Connectivity value as a fixed four-byte int equal to its ordinal plus one.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeConnectivity: FfiConverterRustBuffer<Connectivity> {
    override fun read(buf: ByteBuffer): Connectivity {
        return try {
            // Wire value 1 maps to values()[0]; a 0 or out-of-range value fails the indexing and
            // is rethrown.
            Connectivity.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: Connectivity) = 4UL

    override fun write(value: Connectivity, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
