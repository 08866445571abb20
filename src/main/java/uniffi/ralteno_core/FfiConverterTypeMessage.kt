/*
 * Converts a Message to and from a ByteBuffer as twenty-six fields written one after another with
 * no tags or separators. Each field goes through the converter for its type, which covers plain
 * numbers and strings, enums, optional values, a reaction list and optional nested records. Only
 * each field's own converter marks where that field ends. So read, write and allocationSize must
 * keep the same fields in the same order.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeMessage: FfiConverterRustBuffer<Message> {
    override fun read(buf: ByteBuffer): Message {
        // Each argument reads the next field from buf in turn. This positional order must also
        // match Message's constructor parameters. Neighbouring fields of the same type, such as id
        // and chatId or the three optional strings, would swap without any error if they were
        // reordered.
        return Message(
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterTypeMessageState.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterTypeMessageKind.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalTypeVcard.read(buf),
            FfiConverterSequenceTypeReaction.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalLong.read(buf),
            FfiConverterOptionalTypeSystemMessage.read(buf),
            FfiConverterOptionalTypePacket.read(buf),
            FfiConverterOptionalTypeDownloadState.read(buf),
        )
    }

    /**
     * Adds up the encoded size of every field so that a buffer can be sized before write runs. If
     * a field were left out here while write still wrote it, the buffer would be too small. The
     * two enum fields add four bytes each, while the strings, optionals and the reactions list
     * depend on their values.
     */
    override fun allocationSize(value: Message) = (
            FfiConverterUInt.allocationSize(value.id) +
            FfiConverterUInt.allocationSize(value.chatId) +
            FfiConverterOptionalUInt.allocationSize(value.fromContact) +
            FfiConverterString.allocationSize(value.senderName) +
            FfiConverterString.allocationSize(value.text) +
            FfiConverterLong.allocationSize(value.time) +
            FfiConverterTypeMessageState.allocationSize(value.state) +
            FfiConverterOptionalString.allocationSize(value.error) +
            FfiConverterOptionalUInt.allocationSize(value.replyTo) +
            FfiConverterTypeMessageKind.allocationSize(value.kind) +
            FfiConverterOptionalString.allocationSize(value.filePath) +
            FfiConverterOptionalString.allocationSize(value.fileName) +
            FfiConverterOptionalString.allocationSize(value.mime) +
            FfiConverterOptionalULong.allocationSize(value.size) +
            FfiConverterOptionalUInt.allocationSize(value.width) +
            FfiConverterOptionalUInt.allocationSize(value.height) +
            FfiConverterOptionalUInt.allocationSize(value.durationMs) +
            FfiConverterOptionalTypeVcard.allocationSize(value.vcard) +
            FfiConverterSequenceTypeReaction.allocationSize(value.reactions) +
            FfiConverterBoolean.allocationSize(value.forwarded) +
            FfiConverterBoolean.allocationSize(value.saved) +
            FfiConverterOptionalUInt.allocationSize(value.originalId) +
            FfiConverterOptionalLong.allocationSize(value.expiresAt) +
            FfiConverterOptionalTypeSystemMessage.allocationSize(value.system) +
            FfiConverterOptionalTypePacket.allocationSize(value.packet) +
            FfiConverterOptionalTypeDownloadState.allocationSize(value.download)
    )

    /**
     * Writes the fields in exactly the order read consumes them.
     */
    override fun write(value: Message, buf: ByteBuffer) {
        FfiConverterUInt.write(value.id, buf)
        FfiConverterUInt.write(value.chatId, buf)
        // A null contact still goes through the optional converter rather than being skipped, so
        // the fields after it stay in line with read.
        FfiConverterOptionalUInt.write(value.fromContact, buf)
        FfiConverterString.write(value.senderName, buf)
        FfiConverterString.write(value.text, buf)
        FfiConverterLong.write(value.time, buf)
        // State and kind are written as the enum's ordinal plus one. Reordering those enum
        // constants therefore changes which value the reader sees.
        FfiConverterTypeMessageState.write(value.state, buf)
        FfiConverterOptionalString.write(value.error, buf)
        FfiConverterOptionalUInt.write(value.replyTo, buf)
        FfiConverterTypeMessageKind.write(value.kind, buf)
        FfiConverterOptionalString.write(value.filePath, buf)
        FfiConverterOptionalString.write(value.fileName, buf)
        FfiConverterOptionalString.write(value.mime, buf)
        FfiConverterOptionalULong.write(value.size, buf)
        FfiConverterOptionalUInt.write(value.width, buf)
        FfiConverterOptionalUInt.write(value.height, buf)
        FfiConverterOptionalUInt.write(value.durationMs, buf)
        FfiConverterOptionalTypeVcard.write(value.vcard, buf)
        FfiConverterSequenceTypeReaction.write(value.reactions, buf)
        FfiConverterBoolean.write(value.forwarded, buf)
        FfiConverterBoolean.write(value.saved, buf)
        FfiConverterOptionalUInt.write(value.originalId, buf)
        FfiConverterOptionalLong.write(value.expiresAt, buf)
        FfiConverterOptionalTypeSystemMessage.write(value.system, buf)
        FfiConverterOptionalTypePacket.write(value.packet, buf)
        FfiConverterOptionalTypeDownloadState.write(value.download, buf)
    }
}
