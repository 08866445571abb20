/*
 * Converts DappMessage to and from a ByteBuffer by delegating hex, text, blind and foreignSite, in
 * that order, to their own converters. read, allocationSize and write must keep the same order.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeDappMessage: FfiConverterRustBuffer<DappMessage> {
    override fun read(buf: ByteBuffer): DappMessage {
        // hex and text are both plain strings read back to back, so swapping them on only one side
        // would exchange their contents unnoticed.
        return DappMessage(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: DappMessage) = (
            FfiConverterString.allocationSize(value.`hex`) +
            FfiConverterString.allocationSize(value.`text`) +
            FfiConverterBoolean.allocationSize(value.`blind`) +
            FfiConverterOptionalString.allocationSize(value.`foreignSite`)
    )

    override fun write(value: DappMessage, buf: ByteBuffer) {
            FfiConverterString.write(value.`hex`, buf)
            FfiConverterString.write(value.`text`, buf)
            FfiConverterBoolean.write(value.`blind`, buf)
            FfiConverterOptionalString.write(value.`foreignSite`, buf)
    }
}
