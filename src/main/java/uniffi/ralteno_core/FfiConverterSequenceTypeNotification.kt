/*
 * Reads and writes a List<Notification> as a 4-byte count followed by each notification, with
 * FfiConverterTypeNotification handling every element.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeNotification: FfiConverterRustBuffer<List<Notification>> {
    override fun read(buf: ByteBuffer): List<Notification> {
        // getInt consumes four bytes and advances the position before the first element is read.
        val len = buf.getInt()
        return List<Notification>(len) {
            FfiConverterTypeNotification.read(buf)
        }
    }

    override fun allocationSize(value: List<Notification>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeNotification.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Notification>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeNotification.write(it, buf)
        }
    }
}
