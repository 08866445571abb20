/*
 * Serializes ChatSummary's nineteen fields to and from a byte buffer by passing each one to the
 * converter for its type, including the optional converters for the message-state and message-kind
 * enums. read, allocationSize and write share one field order with nothing between fields, so the
 * order is the format. Changing it on only one side makes every following field decode from the
 * wrong bytes.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeChatSummary: FfiConverterRustBuffer<ChatSummary> {
    override fun read(buf: ByteBuffer): ChatSummary {
        // Four optional strings (avatarPath, lastText, draft, lastSender) and eight booleans share
        // types, so swapping two of these positional arguments compiles but mislabels data; keep
        // this order matched to the ChatSummary constructor and to write.
        return ChatSummary(
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterOptionalTypeMessageState.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeMessageKind.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalLong.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Sums every field's encoded size in the same nineteen-field order, giving the byte count that
     * write produces for this value.
     */
    override fun allocationSize(value: ChatSummary) = (
            FfiConverterUInt.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterOptionalString.allocationSize(value.avatarPath) +
            FfiConverterBoolean.allocationSize(value.isGroup) +
            FfiConverterOptionalString.allocationSize(value.lastText) +
            FfiConverterLong.allocationSize(value.lastTime) +
            FfiConverterOptionalTypeMessageState.allocationSize(value.lastState) +
            FfiConverterUInt.allocationSize(value.unread) +
            FfiConverterBoolean.allocationSize(value.pinned) +
            FfiConverterBoolean.allocationSize(value.muted) +
            FfiConverterOptionalString.allocationSize(value.draft) +
            FfiConverterBoolean.allocationSize(value.archived) +
            FfiConverterBoolean.allocationSize(value.isSelf) +
            FfiConverterBoolean.allocationSize(value.isDevice) +
            FfiConverterBoolean.allocationSize(value.isRequest) +
            FfiConverterOptionalTypeMessageKind.allocationSize(value.lastKind) +
            FfiConverterBoolean.allocationSize(value.lastFromMe) +
            FfiConverterOptionalLong.allocationSize(value.lastSeen) +
            FfiConverterOptionalString.allocationSize(value.lastSender)
    )

    override fun write(value: ChatSummary, buf: ByteBuffer) {
            FfiConverterUInt.write(value.id, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterOptionalString.write(value.avatarPath, buf)
            FfiConverterBoolean.write(value.isGroup, buf)
            FfiConverterOptionalString.write(value.lastText, buf)
            // lastTime is written as a plain Long, while lastSeen further down goes through the
            // optional Long converter.
            FfiConverterLong.write(value.lastTime, buf)
            // lastState and lastKind, the latter further down, are nullable and use the optional
            // enum converters rather than the plain ones.
            FfiConverterOptionalTypeMessageState.write(value.lastState, buf)
            FfiConverterUInt.write(value.unread, buf)
            FfiConverterBoolean.write(value.pinned, buf)
            FfiConverterBoolean.write(value.muted, buf)
            FfiConverterOptionalString.write(value.draft, buf)
            FfiConverterBoolean.write(value.archived, buf)
            FfiConverterBoolean.write(value.isSelf, buf)
            FfiConverterBoolean.write(value.isDevice, buf)
            FfiConverterBoolean.write(value.isRequest, buf)
            FfiConverterOptionalTypeMessageKind.write(value.lastKind, buf)
            FfiConverterBoolean.write(value.lastFromMe, buf)
            FfiConverterOptionalLong.write(value.lastSeen, buf)
            FfiConverterOptionalString.write(value.lastSender, buf)
    }
}
