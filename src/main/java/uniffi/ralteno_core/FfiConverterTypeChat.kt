/*
 * Serializes Chat to and from a byte buffer field by field, passing each of its seventeen fields
 * to the converter for its type: unsigned ints, strings, optional values and ten booleans. read,
 * allocationSize and write list the fields in one shared order. The buffer holds no field tags, so
 * each read begins where the last one ended, and any mismatch shifts every later field.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeChat: FfiConverterRustBuffer<Chat> {
    override fun read(buf: ByteBuffer): Chat {
        // Ten of these positional arguments are booleans, eight of them in a run, so a reordering
        // here still type-checks yet silently swaps flags such as archived and pinned; keep this
        // list aligned with the Chat constructor and with write.
        return Chat(
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalLong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * Gives the total bytes write emits, summed over the same seventeen fields, so it has to
     * change in step with write whenever a field is added or removed.
     */
    override fun allocationSize(value: Chat) = (
            FfiConverterUInt.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterOptionalString.allocationSize(value.avatarPath) +
            FfiConverterBoolean.allocationSize(value.isGroup) +
            FfiConverterOptionalUInt.allocationSize(value.contactId) +
            FfiConverterBoolean.allocationSize(value.verified) +
            FfiConverterBoolean.allocationSize(value.isSelf) +
            FfiConverterBoolean.allocationSize(value.isDevice) +
            FfiConverterBoolean.allocationSize(value.isRequest) +
            FfiConverterBoolean.allocationSize(value.canSend) +
            FfiConverterBoolean.allocationSize(value.archived) +
            FfiConverterBoolean.allocationSize(value.pinned) +
            FfiConverterBoolean.allocationSize(value.muted) +
            FfiConverterOptionalLong.allocationSize(value.mutedUntil) +
            FfiConverterUInt.allocationSize(value.ephemeralSeconds) +
            FfiConverterBoolean.allocationSize(value.blocked) +
            FfiConverterUInt.allocationSize(value.memberCount)
    )

    /**
     * Writes the fields in exactly the order read consumes them.
     */
    override fun write(value: Chat, buf: ByteBuffer) {
            FfiConverterUInt.write(value.id, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterOptionalString.write(value.avatarPath, buf)
            FfiConverterBoolean.write(value.isGroup, buf)
            FfiConverterOptionalUInt.write(value.contactId, buf)
            FfiConverterBoolean.write(value.verified, buf)
            FfiConverterBoolean.write(value.isSelf, buf)
            FfiConverterBoolean.write(value.isDevice, buf)
            FfiConverterBoolean.write(value.isRequest, buf)
            FfiConverterBoolean.write(value.canSend, buf)
            FfiConverterBoolean.write(value.archived, buf)
            FfiConverterBoolean.write(value.pinned, buf)
            FfiConverterBoolean.write(value.muted, buf)
            FfiConverterOptionalLong.write(value.mutedUntil, buf)
            FfiConverterUInt.write(value.ephemeralSeconds, buf)
            FfiConverterBoolean.write(value.blocked, buf)
            FfiConverterUInt.write(value.memberCount, buf)
    }
}
