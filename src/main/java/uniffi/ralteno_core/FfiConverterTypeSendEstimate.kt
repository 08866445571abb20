/*
 * Converts a SendEstimate to and from a ByteBuffer as five strings (amount, fee, feeSymbol,
 * balance, max) followed by an optional error string. Because five fields share one converter,
 * only their position tells them apart.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeSendEstimate: FfiConverterRustBuffer<SendEstimate> {
    override fun read(buf: ByteBuffer): SendEstimate {
        // Swapping any two of the five string reads would still compile and parse, but would
        // silently mix up the values.
        return SendEstimate(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: SendEstimate) = (
            FfiConverterString.allocationSize(value.amount) +
            FfiConverterString.allocationSize(value.fee) +
            FfiConverterString.allocationSize(value.feeSymbol) +
            FfiConverterString.allocationSize(value.balance) +
            FfiConverterString.allocationSize(value.max) +
            FfiConverterOptionalString.allocationSize(value.error)
    )

    override fun write(value: SendEstimate, buf: ByteBuffer) {
        FfiConverterString.write(value.amount, buf)
        FfiConverterString.write(value.fee, buf)
        FfiConverterString.write(value.feeSymbol, buf)
        FfiConverterString.write(value.balance, buf)
        FfiConverterString.write(value.max, buf)
        // error is the only nullable field and is written last.
        FfiConverterOptionalString.write(value.error, buf)
    }
}
