/*
 * Converts a List<ReactionBy> to and from a byte buffer: write puts the element count as an Int
 * and then each element via FfiConverterTypeReactionBy, and read rebuilds the list from that
 * count.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeReactionBy: FfiConverterRustBuffer<List<ReactionBy>> {
    override fun read(buf: ByteBuffer): List<ReactionBy> {
        val len = buf.getInt()
        // Elements are decoded in buffer order, so index i gets the i-th encoded value.
        return List<ReactionBy>(len) {
            FfiConverterTypeReactionBy.read(buf)
        }
    }

    override fun allocationSize(value: List<ReactionBy>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeReactionBy.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ReactionBy>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeReactionBy.write(it, buf)
        }
    }
}
