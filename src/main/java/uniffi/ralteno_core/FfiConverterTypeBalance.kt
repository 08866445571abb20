/*
 * Encodes Balance as its tokenId string followed by its optional amount and reads them back in
 * that same order; allocationSize is the sum of the two encoded sizes.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeBalance: FfiConverterRustBuffer<Balance> {
    override fun read(buf: ByteBuffer): Balance {
        return Balance(
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: Balance) = (
            FfiConverterString.allocationSize(value.tokenId) +
            FfiConverterOptionalString.allocationSize(value.amount)
    )

    override fun write(value: Balance, buf: ByteBuffer) {
            FfiConverterString.write(value.tokenId, buf)
            FfiConverterOptionalString.write(value.amount, buf)
    }
}
