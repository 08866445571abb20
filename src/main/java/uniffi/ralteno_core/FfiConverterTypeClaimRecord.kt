/*
 * Converts ClaimRecord to and from a ByteBuffer by handing each field, in the fixed order address,
 * amount, contactId, me, to that field's own converter. The bytes carry no field names, so
 * position alone tells the fields apart.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeClaimRecord: FfiConverterRustBuffer<ClaimRecord> {
    override fun read(buf: ByteBuffer): ClaimRecord {
        // Arguments are positional, so if this order stopped matching write, address and amount
        // would swap silently.
        return ClaimRecord(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: ClaimRecord) = (
            FfiConverterString.allocationSize(value.`address`) +
            FfiConverterString.allocationSize(value.`amount`) +
            FfiConverterOptionalUInt.allocationSize(value.`contactId`) +
            FfiConverterBoolean.allocationSize(value.`me`)
    )

    override fun write(value: ClaimRecord, buf: ByteBuffer) {
            FfiConverterString.write(value.`address`, buf)
            FfiConverterString.write(value.`amount`, buf)
            FfiConverterOptionalUInt.write(value.`contactId`, buf)
            FfiConverterBoolean.write(value.`me`, buf)
    }
}
