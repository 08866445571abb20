/*
 * Serializes a nullable Vcard for RustBuffers as a presence tag, followed by
 * FfiConverterTypeVcard's encoding when a card is present.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

/**
 * A tag byte, 0 for null or 1 followed by the value.
 */
internal object FfiConverterOptionalTypeVcard: FfiConverterRustBuffer<Vcard?> {
    override fun read(buf: ByteBuffer): Vcard? {
        // Any nonzero tag counts as present, so the rest of the card is read by
        // FfiConverterTypeVcard.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeVcard.read(buf)
    }

    override fun allocationSize(value: Vcard?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeVcard.allocationSize(value)
        }
    }

    override fun write(value: Vcard?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeVcard.write(value, buf)
        }
    }
}
