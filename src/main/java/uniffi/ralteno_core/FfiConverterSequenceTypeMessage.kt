/*
 * Serializes a List<Message> as a 4-byte count followed by each message, and reads it back in the
 * same layout through FfiConverterTypeMessage.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMessage: FfiConverterRustBuffer<List<Message>> {
    override fun read(buf: ByteBuffer): List<Message> {
        val len = buf.getInt()
        return List<Message>(len) {
            FfiConverterTypeMessage.read(buf)
        }
    }

    override fun allocationSize(value: List<Message>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeMessage.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Message>, buf: ByteBuffer) {
        // The count must come before the elements, in the same order read consumes them, because
        // read takes its loop length from it.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeMessage.write(it, buf)
        }
    }
}
