/*
 * Converts AccountInfo to and from a byte buffer by handing each of its ten fields, in a fixed
 * order, to the converter for its type: unsigned int, string, optional string or boolean. read,
 * allocationSize and write must walk the fields in the same order, because the buffer holds no
 * field names and each read starts where the previous one stopped.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeAccountInfo: FfiConverterRustBuffer<AccountInfo> {
    override fun read(buf: ByteBuffer): AccountInfo {
        // The arguments are positional, so their order must match both the AccountInfo constructor
        // and the order write uses; the compiler catches only type mismatches, so swapping two
        // adjacent String fields would go unnoticed.
        return AccountInfo(
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: AccountInfo) = (
            FfiConverterUInt.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.address) +
            FfiConverterString.allocationSize(value.account) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterOptionalString.allocationSize(value.avatarPath) +
            FfiConverterString.allocationSize(value.node) +
            FfiConverterString.allocationSize(value.bio) +
            FfiConverterBoolean.allocationSize(value.muted) +
            FfiConverterString.allocationSize(value.tag) +
            FfiConverterUInt.allocationSize(value.unread)
    )

    override fun write(value: AccountInfo, buf: ByteBuffer) {
            FfiConverterUInt.write(value.id, buf)
            FfiConverterString.write(value.address, buf)
            FfiConverterString.write(value.account, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterOptionalString.write(value.avatarPath, buf)
            FfiConverterString.write(value.node, buf)
            FfiConverterString.write(value.bio, buf)
            FfiConverterBoolean.write(value.muted, buf)
            FfiConverterString.write(value.tag, buf)
            FfiConverterUInt.write(value.unread, buf)
    }
}
