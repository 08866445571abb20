/*
 * Converts a Notification to and from a byte buffer by passing each of its eleven fields, in one
 * fixed order, to that field's own converter. read, allocationSize and write all walk the fields
 * in the same sequence, so a field is found only by its position, and nothing in the bytes names
 * it. allocationSize gives the room write needs for the whole record.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeNotification: FfiConverterRustBuffer<Notification> {
    override fun read(buf: ByteBuffer): Notification {
        // Kotlin evaluates these named arguments in the order written, which is the order the
        // bytes are consumed, so moving a line here changes which bytes fill which field even
        // though the constructor call still compiles.
        return Notification(
            accountId = FfiConverterUInt.read(buf),
            chatId = FfiConverterUInt.read(buf),
            msgId = FfiConverterUInt.read(buf),
            chatName = FfiConverterString.read(buf),
            senderName = FfiConverterString.read(buf),
            isGroup = FfiConverterBoolean.read(buf),
            kind = FfiConverterTypeMessageKind.read(buf),
            text = FfiConverterString.read(buf),
            reaction = FfiConverterOptionalString.read(buf),
            muted = FfiConverterBoolean.read(buf),
            mention = FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The total is the plain sum of the per-field sizes and must list the same fields as write, or
     * a buffer sized from it will not match what write puts in.
     */
    override fun allocationSize(value: Notification) = (
            FfiConverterUInt.allocationSize(value.accountId) +
            FfiConverterUInt.allocationSize(value.chatId) +
            FfiConverterUInt.allocationSize(value.msgId) +
            FfiConverterString.allocationSize(value.chatName) +
            FfiConverterString.allocationSize(value.senderName) +
            FfiConverterBoolean.allocationSize(value.isGroup) +
            FfiConverterTypeMessageKind.allocationSize(value.kind) +
            FfiConverterString.allocationSize(value.text) +
            FfiConverterOptionalString.allocationSize(value.reaction) +
            FfiConverterBoolean.allocationSize(value.muted) +
            FfiConverterBoolean.allocationSize(value.mention)
    )

    override fun write(value: Notification, buf: ByteBuffer) {
            FfiConverterUInt.write(value.accountId, buf)
            FfiConverterUInt.write(value.chatId, buf)
            FfiConverterUInt.write(value.msgId, buf)
            FfiConverterString.write(value.chatName, buf)
            FfiConverterString.write(value.senderName, buf)
            FfiConverterBoolean.write(value.isGroup, buf)
            FfiConverterTypeMessageKind.write(value.kind, buf)
            FfiConverterString.write(value.text, buf)
            FfiConverterOptionalString.write(value.reaction, buf)
            FfiConverterBoolean.write(value.muted, buf)
            FfiConverterBoolean.write(value.mention, buf)
    }
}
