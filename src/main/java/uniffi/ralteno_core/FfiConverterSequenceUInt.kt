/*
 * Converts a List<UInt> to and from a byte buffer as an Int count followed by each value encoded
 * by FfiConverterUInt, in list order.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterSequenceUInt: FfiConverterRustBuffer<List<UInt>> {
    override fun read(buf: ByteBuffer): List<UInt> {
        val len = buf.getInt()
        return List<UInt>(len) {
            FfiConverterUInt.read(buf)
        }
    }

    override fun allocationSize(value: List<UInt>): ULong {
        val sizeForLength = 4UL
        // Each element's size comes from FfiConverterUInt, so three values add three of those
        // sizes to the 4-byte count.
        val sizeForItems = value.map { FfiConverterUInt.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<UInt>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterUInt.write(it, buf)
        }
    }
}
