/*
 * Moves a List<MessageKind> across a byte buffer as a 4-byte count, then each element through
 * FfiConverterTypeMessageKind, in list order both ways.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMessageKind: FfiConverterRustBuffer<List<MessageKind>> {
    override fun read(buf: ByteBuffer): List<MessageKind> {
        val len = buf.getInt()
        return List<MessageKind>(len) {
            FfiConverterTypeMessageKind.read(buf)
        }
    }

    override fun allocationSize(value: List<MessageKind>): ULong {
        val sizeForLength = 4UL
        // The item sizes are summed. For example, if two elements each report 4 bytes, the total
        // is 4 + 4 + 4 = 12.
        val sizeForItems = value.map { FfiConverterTypeMessageKind.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<MessageKind>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeMessageKind.write(it, buf)
        }
    }
}
