/*
 * Converts Contact to and from a ByteBuffer by delegating each of its nine fields to a per-type
 * converter. read, allocationSize and write list the fields in one shared order, and that order is
 * the whole wire format.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeContact: FfiConverterRustBuffer<Contact> {
    override fun read(buf: ByteBuffer): Contact {
        // Each read is passed to the constructor by position, so the k-th read fills the k-th
        // parameter. account, address and name are three strings back to back and look the same on
        // the wire, so reordering them here or in write would transpose them without any error.
        return Contact(
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalLong.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Sums the per-field sizes so a buffer large enough for write can be allocated beforehand.
     */
    override fun allocationSize(value: Contact) = (
            FfiConverterUInt.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`account`) +
            FfiConverterString.allocationSize(value.`address`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterOptionalString.allocationSize(value.`avatarPath`) +
            FfiConverterBoolean.allocationSize(value.`verified`) +
            FfiConverterString.allocationSize(value.`bio`) +
            FfiConverterOptionalLong.allocationSize(value.`lastSeen`) +
            FfiConverterBoolean.allocationSize(value.`blocked`)
    )

    override fun write(value: Contact, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`id`, buf)
            FfiConverterString.write(value.`account`, buf)
            FfiConverterString.write(value.`address`, buf)
            FfiConverterString.write(value.`name`, buf)
            FfiConverterOptionalString.write(value.`avatarPath`, buf)
            FfiConverterBoolean.write(value.`verified`, buf)
            FfiConverterString.write(value.`bio`, buf)
            FfiConverterOptionalLong.write(value.`lastSeen`, buf)
            FfiConverterBoolean.write(value.`blocked`, buf)
    }
}
