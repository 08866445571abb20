/*
 * Converts a List<Delivery> to and from a buffer as a 4-byte element count followed by each
 * element, written and read in list order through FfiConverterTypeDelivery.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeDelivery: FfiConverterRustBuffer<List<Delivery>> {
    override fun read(buf: ByteBuffer): List<Delivery> {
        val len = buf.getInt()
        return List<Delivery>(len) {
            FfiConverterTypeDelivery.read(buf)
        }
    }

    override fun allocationSize(value: List<Delivery>): ULong {
        // The count always takes four bytes, so an empty list needs exactly 4 bytes.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeDelivery.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Delivery>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeDelivery.write(it, buf)
        }
    }
}
