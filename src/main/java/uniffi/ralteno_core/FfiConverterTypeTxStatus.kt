/*
 * Encodes TxStatus as a 4-byte Int equal to its declaration position plus one.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

internal object FfiConverterTypeTxStatus: FfiConverterRustBuffer<TxStatus> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 maps to index 0; a value of 0 or one past the last constant fails the index
        // lookup and is rethrown.
        TxStatus.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: TxStatus) = 4UL

    override fun write(value: TxStatus, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
