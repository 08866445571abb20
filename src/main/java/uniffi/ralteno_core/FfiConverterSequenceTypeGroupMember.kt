/*
 * Encodes and decodes a List<GroupMember> as a 4-byte count, then every member in order, passing
 * each element to FfiConverterTypeGroupMember.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeGroupMember: FfiConverterRustBuffer<List<GroupMember>> {
    override fun read(buf: ByteBuffer): List<GroupMember> {
        val len = buf.getInt()
        // Elements are read one after another from the buffer's current position, and a negative
        // count makes List() throw IllegalArgumentException.
        return List<GroupMember>(len) {
            FfiConverterTypeGroupMember.read(buf)
        }
    }

    override fun allocationSize(value: List<GroupMember>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeGroupMember.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<GroupMember>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeGroupMember.write(it, buf)
        }
    }
}
