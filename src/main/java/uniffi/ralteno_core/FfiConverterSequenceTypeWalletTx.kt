/*
 * Converts a List<WalletTx> to and from a byte buffer as an Int count plus each element encoded by
 * FfiConverterTypeWalletTx, in list order.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeWalletTx: FfiConverterRustBuffer<List<WalletTx>> {
    override fun read(buf: ByteBuffer): List<WalletTx> {
        val len = buf.getInt()
        return List<WalletTx>(len) {
            FfiConverterTypeWalletTx.read(buf)
        }
    }

    override fun allocationSize(value: List<WalletTx>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeWalletTx.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<WalletTx>, buf: ByteBuffer) {
        // The count goes first so read knows how many WalletTx elements follow; it is the list
        // size as a signed Int.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeWalletTx.write(it, buf)
        }
    }
}
