/*
 * Encodes a Vcard as three strings, name, account and address, that read and write handle in that
 * same order; allocationSize sums their sizes so the buffer can be allocated before write.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

internal object FfiConverterTypeVcard: FfiConverterRustBuffer<Vcard> {
    override fun read(buf: ByteBuffer): Vcard {
        // The three strings are indistinguishable on the wire, so this order must match write
        // exactly.
        return Vcard(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: Vcard) = (
            FfiConverterString.allocationSize(value.name) +
            FfiConverterString.allocationSize(value.account) +
            FfiConverterString.allocationSize(value.address)
    )

    override fun write(value: Vcard, buf: ByteBuffer) {
            FfiConverterString.write(value.name, buf)
            FfiConverterString.write(value.account, buf)
            FfiConverterString.write(value.address, buf)
    }
}
