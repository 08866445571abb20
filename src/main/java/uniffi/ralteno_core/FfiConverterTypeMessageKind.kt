package uniffi.ralteno_core

import java.nio.ByteBuffer

/**
 * Encodes a MessageKind as a four-byte int holding its ordinal plus one, and decodes that int
 * back.
 */
public object FfiConverterTypeMessageKind : FfiConverterRustBuffer<MessageKind> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 maps to index 0. Values of zero or out of range are rethrown as a
        // RuntimeException.
        MessageKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: MessageKind) = 4UL

    override fun write(value: MessageKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
