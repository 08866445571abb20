package uniffi.ralteno_core

import java.nio.ByteBuffer

/**
 * Encodes a SystemMessage as an Int variant tag followed by that variant's fields. read, write and
 * allocationSize must agree on tags and field order, or every byte after the first mismatch is
 * misread.
 */
internal object FfiConverterTypeSystemMessage : FfiConverterRustBuffer<SystemMessage> {
    override fun read(buf: ByteBuffer): SystemMessage {
        // Tags run from 1 to 8. Any other value, including 0, means the buffer does not hold a
        // SystemMessage encoding, so it is rejected.
        return when(buf.getInt()) {
            1 -> SystemMessage.TimerChanged(
                FfiConverterUInt.read(buf),
                )
            2 -> SystemMessage.GroupCreated(
                FfiConverterString.read(buf),
                )
            3 -> SystemMessage.GroupNameChanged(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            // Variants 4 and 7 carry no fields, so the tag alone is the whole encoding and nothing
            // more is consumed.
            4 -> SystemMessage.GroupAvatarChanged
            5 -> SystemMessage.MemberAdded(
                FfiConverterOptionalUInt.read(buf),
                FfiConverterString.read(buf),
                )
            6 -> SystemMessage.MemberRemoved(
                FfiConverterOptionalUInt.read(buf),
                FfiConverterString.read(buf),
                )
            7 -> SystemMessage.MemberLeft
            // The three optional fields are read as claimer, owner, packetMsgId. They share one
            // type, so swapping them here alone would decode without error but reassign the
            // values.
            8 -> SystemMessage.PacketClaimed(
                FfiConverterOptionalUInt.read(buf),
                FfiConverterOptionalUInt.read(buf),
                FfiConverterOptionalUInt.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Must equal the number of bytes write produces for the same value. A variant with no fields,
     * such as GroupAvatarChanged, needs exactly 4.
     */
    override fun allocationSize(value: SystemMessage): ULong {
        return when(value) {
            is SystemMessage.TimerChanged -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterUInt.allocationSize(value.seconds)
                )
            }
            is SystemMessage.GroupCreated -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.name)
                )
            }
            is SystemMessage.GroupNameChanged -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.name)
                    + FfiConverterString.allocationSize(value.oldName)
                )
            }
            is SystemMessage.GroupAvatarChanged -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is SystemMessage.MemberAdded -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterOptionalUInt.allocationSize(value.contactId)
                    + FfiConverterString.allocationSize(value.name)
                )
            }
            is SystemMessage.MemberRemoved -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterOptionalUInt.allocationSize(value.contactId)
                    + FfiConverterString.allocationSize(value.name)
                )
            }
            is SystemMessage.MemberLeft -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
            is SystemMessage.PacketClaimed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterOptionalUInt.allocationSize(value.claimer)
                    + FfiConverterOptionalUInt.allocationSize(value.owner)
                    + FfiConverterOptionalUInt.allocationSize(value.packetMsgId)
                )
            }
        }
    }

    /**
     * Tag numbers here must mirror read exactly. The buffer must already have room for
     * allocationSize(value) bytes.
     */
    override fun write(value: SystemMessage, buf: ByteBuffer) {
        when(value) {
            is SystemMessage.TimerChanged -> {
                buf.putInt(1)
                FfiConverterUInt.write(value.seconds, buf)
                Unit
            }
            is SystemMessage.GroupCreated -> {
                buf.putInt(2)
                FfiConverterString.write(value.name, buf)
                Unit
            }
            is SystemMessage.GroupNameChanged -> {
                buf.putInt(3)
                // name comes before oldName on the wire. Both are strings, so reordering would
                // still decode but with the two swapped.
                FfiConverterString.write(value.name, buf)
                FfiConverterString.write(value.oldName, buf)
                Unit
            }
            is SystemMessage.GroupAvatarChanged -> {
                buf.putInt(4)
                Unit
            }
            is SystemMessage.MemberAdded -> {
                buf.putInt(5)
                FfiConverterOptionalUInt.write(value.contactId, buf)
                FfiConverterString.write(value.name, buf)
                Unit
            }
            is SystemMessage.MemberRemoved -> {
                buf.putInt(6)
                FfiConverterOptionalUInt.write(value.contactId, buf)
                FfiConverterString.write(value.name, buf)
                Unit
            }
            is SystemMessage.MemberLeft -> {
                buf.putInt(7)
                Unit
            }
            is SystemMessage.PacketClaimed -> {
                buf.putInt(8)
                FfiConverterOptionalUInt.write(value.claimer, buf)
                FfiConverterOptionalUInt.write(value.owner, buf)
                FfiConverterOptionalUInt.write(value.packetMsgId, buf)
                Unit
            }
        }.let { /* makes the `when` an expression, so it has to be exhaustive */ }
    }
}
