/*
 * Encodes and decodes a FetchResult: a new-message count followed by a list of notifications.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

object FfiConverterTypeFetchResult: FfiConverterRustBuffer<FetchResult> {
    override fun read(buf: ByteBuffer): FetchResult {
        return FetchResult(
            FfiConverterUInt.read(buf),
            FfiConverterSequenceTypeNotification.read(buf),
        )
    }

    override fun allocationSize(value: FetchResult) = (
            FfiConverterUInt.allocationSize(value.newMessages) +
            FfiConverterSequenceTypeNotification.allocationSize(value.notifications)
    )

    override fun write(value: FetchResult, buf: ByteBuffer) {
            FfiConverterUInt.write(value.newMessages, buf)
            FfiConverterSequenceTypeNotification.write(value.notifications, buf)
    }
}
