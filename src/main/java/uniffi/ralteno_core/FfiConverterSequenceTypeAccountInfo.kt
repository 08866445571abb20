package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAccountInfo: FfiConverterRustBuffer<List<AccountInfo>> {
    override fun read(buf: ByteBuffer): List<AccountInfo> {
        // Each element read advances the buffer position, so the elements come back in the order
        // they were written.
        val len = buf.getInt()
        return List<AccountInfo>(len) {
            FfiConverterTypeAccountInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<AccountInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAccountInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AccountInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAccountInfo.write(it, buf)
        }
    }
}
