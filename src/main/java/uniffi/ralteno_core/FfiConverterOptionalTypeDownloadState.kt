/*
 * Serializes a nullable DownloadState for RustBuffers by putting a presence tag in front of
 * FfiConverterTypeDownloadState's encoding, and reads it back in the same order.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

/**
 * A tag byte, 0 for null or 1 followed by the value.
 */
public object FfiConverterOptionalTypeDownloadState: FfiConverterRustBuffer<DownloadState?> {
    override fun read(buf: ByteBuffer): DownloadState? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeDownloadState.read(buf)
    }

    override fun allocationSize(value: DownloadState?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // A present value needs 1 byte more than whatever FfiConverterTypeDownloadState
            // reports for it.
            return 1UL + FfiConverterTypeDownloadState.allocationSize(value)
        }
    }

    override fun write(value: DownloadState?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeDownloadState.write(value, buf)
        }
    }
}
