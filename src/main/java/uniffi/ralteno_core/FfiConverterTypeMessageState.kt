package uniffi.ralteno_core

import java.nio.ByteBuffer

/**
 * Carries a MessageState across as a four-byte int equal to its ordinal plus one.
 */
public object FfiConverterTypeMessageState : FfiConverterRustBuffer<MessageState> {
    override fun read(buf: ByteBuffer) = try {
        // The value is shifted down by one before indexing. Zero, negative or too-large values
        // surface as a RuntimeException.
        MessageState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: MessageState) = 4UL

    override fun write(value: MessageState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
