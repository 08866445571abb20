package uniffi.ralteno_core

import java.nio.ByteBuffer

/**
 * Each variant is a 4-byte Int tag followed by its fields in declaration order; tag numbers must
 * stay identical across read and write.
 */
object FfiConverterTypeEvent : FfiConverterRustBuffer<Event>{
    override fun read(buf: ByteBuffer): Event {
        // Valid tags run from 1 to 10; any other value, including 0, throws before any field is
        // read.
        return when(buf.getInt()) {
            1 -> Event.ChatListChanged
            // Variants with fields read them straight after the tag; variants without fields
            // consume only the 4 tag bytes.
            2 -> Event.MessagesChanged(
                FfiConverterUInt.read(buf),
                )
            // IncomingMessage, MessageStateChanged and IncomingReaction have the same two UInt
            // fields, so only the tag tells them apart.
            3 -> Event.IncomingMessage(
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                )
            4 -> Event.MessageStateChanged(
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                )
            5 -> Event.IncomingReaction(
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                )
            6 -> Event.ContactsChanged
            7 -> Event.ConnectivityChanged
            8 -> Event.Error(
                FfiConverterString.read(buf),
                )
            9 -> Event.Notification(
                FfiConverterTypeNotification.read(buf),
                )
            // Order is msgId, done, total; done and total share a type, so swapping them would go
            // unnoticed when decoding.
            10 -> Event.TransferProgress(
                FfiConverterUInt.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterULong.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * The result must equal what write emits for the same variant, for example 4 plus one UInt
     * plus two ULongs for TransferProgress.
     */
    override fun allocationSize(value: Event): ULong {
        return when(value) {
            is Event.ChatListChanged -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4uL
                )
            }
            is Event.MessagesChanged -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4uL
                    + FfiConverterUInt.allocationSize(value.chatId)
                )
            }
            is Event.IncomingMessage -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4uL
                    + FfiConverterUInt.allocationSize(value.chatId)
                    + FfiConverterUInt.allocationSize(value.msgId)
                )
            }
            is Event.MessageStateChanged -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4uL
                    + FfiConverterUInt.allocationSize(value.chatId)
                    + FfiConverterUInt.allocationSize(value.msgId)
                )
            }
            is Event.IncomingReaction -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4uL
                    + FfiConverterUInt.allocationSize(value.chatId)
                    + FfiConverterUInt.allocationSize(value.msgId)
                )
            }
            is Event.ContactsChanged -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4uL
                )
            }
            is Event.ConnectivityChanged -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4uL
                )
            }
            is Event.Error -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4uL
                    + FfiConverterString.allocationSize(value.message)
                )
            }
            is Event.Notification -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4uL
                    + FfiConverterTypeNotification.allocationSize(value.notification)
                )
            }
            is Event.TransferProgress -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4uL
                    + FfiConverterUInt.allocationSize(value.msgId)
                    + FfiConverterULong.allocationSize(value.`done`)
                    + FfiConverterULong.allocationSize(value.`total`)
                )
            }
        }
    }

    /**
     * A new variant needs a fresh tag here, a matching branch in read and a size entry in
     * allocationSize.
     */
    override fun write(value: Event, buf: ByteBuffer) {
        when(value) {
            is Event.ChatListChanged -> {
                buf.putInt(1)
                Unit
            }
            is Event.MessagesChanged -> {
                buf.putInt(2)
                FfiConverterUInt.write(value.chatId, buf)
                Unit
            }
            is Event.IncomingMessage -> {
                buf.putInt(3)
                FfiConverterUInt.write(value.chatId, buf)
                FfiConverterUInt.write(value.msgId, buf)
                Unit
            }
            is Event.MessageStateChanged -> {
                buf.putInt(4)
                FfiConverterUInt.write(value.chatId, buf)
                FfiConverterUInt.write(value.msgId, buf)
                Unit
            }
            is Event.IncomingReaction -> {
                buf.putInt(5)
                FfiConverterUInt.write(value.chatId, buf)
                FfiConverterUInt.write(value.msgId, buf)
                Unit
            }
            is Event.ContactsChanged -> {
                buf.putInt(6)
                Unit
            }
            is Event.ConnectivityChanged -> {
                buf.putInt(7)
                Unit
            }
            is Event.Error -> {
                buf.putInt(8)
                FfiConverterString.write(value.message, buf)
                Unit
            }
            is Event.Notification -> {
                buf.putInt(9)
                FfiConverterTypeNotification.write(value.notification, buf)
                Unit
            }
            is Event.TransferProgress -> {
                // Must match read: msgId, then done, then total.
                buf.putInt(10)
                FfiConverterUInt.write(value.msgId, buf)
                FfiConverterULong.write(value.`done`, buf)
                FfiConverterULong.write(value.`total`, buf)
                Unit
            }
        }
    }
}
