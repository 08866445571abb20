/*
 * Encodes a DownloadState as a four-byte integer taken from its ordinal.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

object FfiConverterTypeDownloadState : FfiConverterRustBuffer<DownloadState> {
    override fun read(buf: ByteBuffer) =
        try {
            // Stored values start at 1, so 1 reads as the first constant, and 0 or any value past
            // the last constant fails.
            DownloadState.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: DownloadState) = 4uL

    override fun write(value: DownloadState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
