/*
 * Encodes and decodes a GroupInfo record in this order: chat id, name, optional avatar path,
 * member list, then the member and admin flags. read, allocationSize and write must keep this
 * order, since the bytes carry no field names.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

object FfiConverterTypeGroupInfo: FfiConverterRustBuffer<GroupInfo> {
    override fun read(buf: ByteBuffer): GroupInfo {
        return GroupInfo(
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
        FfiConverterOptionalString.read(buf),
        FfiConverterSequenceTypeGroupMember.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: GroupInfo) = (
            FfiConverterUInt.allocationSize(value.chatId) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterOptionalString.allocationSize(value.avatarPath) +
            FfiConverterSequenceTypeGroupMember.allocationSize(value.members) +
            FfiConverterBoolean.allocationSize(value.isMember) +
            FfiConverterBoolean.allocationSize(value.isAdmin)
    )

    override fun write(value: GroupInfo, buf: ByteBuffer) {
            FfiConverterUInt.write(value.chatId, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterOptionalString.write(value.avatarPath, buf)
            FfiConverterSequenceTypeGroupMember.write(value.members, buf)
            FfiConverterBoolean.write(value.isMember, buf)
            FfiConverterBoolean.write(value.isAdmin, buf)
    }
}
