/*
 * Converts a List<ProxyInfo> to and from a buffer as a 4-byte count, then each ProxyInfo in order
 * via FfiConverterTypeProxyInfo.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeProxyInfo: FfiConverterRustBuffer<List<ProxyInfo>> {
    override fun read(buf: ByteBuffer): List<ProxyInfo> {
        val len = buf.getInt()
        return List<ProxyInfo>(len) {
            FfiConverterTypeProxyInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<ProxyInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeProxyInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ProxyInfo>, buf: ByteBuffer) {
        // The buffer needs room for allocationSize(value) bytes; if fewer than four bytes remain,
        // putInt throws BufferOverflowException.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeProxyInfo.write(it, buf)
        }
    }
}
