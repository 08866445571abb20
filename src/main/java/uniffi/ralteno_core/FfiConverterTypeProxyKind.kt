/*
 * Stores a ProxyKind as a four-byte int holding its ordinal plus one.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeProxyKind : FfiConverterRustBuffer<ProxyKind> {
    override fun read(buf: ByteBuffer): ProxyKind = try {
        // A stored 0, or a number past the last constant, indexes out of range and is rethrown as
        // a RuntimeException.
        ProxyKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ProxyKind) = 4UL

    override fun write(value: ProxyKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
