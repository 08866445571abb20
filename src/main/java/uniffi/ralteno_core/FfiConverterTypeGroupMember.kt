/*
 * Converts a GroupMember to and from a ByteBuffer as six fields placed back to back, each through
 * its own converter. read, write and allocationSize must list the same fields in the same order,
 * or the bytes stop lining up.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupMember: FfiConverterRustBuffer<GroupMember> {
    override fun read(buf: ByteBuffer): GroupMember {
        // The arguments are positional and run left to right, so each read takes the next field in
        // the order write put it. The order must also match GroupMember's constructor.
        return GroupMember(
            FfiConverterOptionalUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: GroupMember) = (
            FfiConverterOptionalUInt.allocationSize(value.contactId) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterString.allocationSize(value.account) +
            FfiConverterString.allocationSize(value.address) +
            FfiConverterOptionalString.allocationSize(value.avatarPath) +
            FfiConverterBoolean.allocationSize(value.admin)
    )

    override fun write(value: GroupMember, buf: ByteBuffer) {
        FfiConverterOptionalUInt.write(value.contactId, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterString.write(value.account, buf)
        FfiConverterString.write(value.address, buf)
        FfiConverterOptionalString.write(value.avatarPath, buf)
        FfiConverterBoolean.write(value.admin, buf)
    }
}
