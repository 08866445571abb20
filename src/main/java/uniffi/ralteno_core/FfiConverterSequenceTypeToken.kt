/*
 * Writes a list of Token values as an Int count followed by each token's encoding, and reads them
 * back in the same order using FfiConverterTypeToken.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeToken: FfiConverterRustBuffer<List<Token>> {
    override fun read(buf: ByteBuffer): List<Token> {
        val len = buf.getInt()
        return List<Token>(len) {
            FfiConverterTypeToken.read(buf)
        }
    }

    override fun allocationSize(value: List<Token>): ULong {
        val sizeForLength = 4UL
        // The total is 4 plus each token's own size; for example, two tokens of 12 bytes each give
        // 28.
        val sizeForItems = value.map { FfiConverterTypeToken.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Token>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeToken.write(it, buf)
        }
    }
}
