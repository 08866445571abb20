package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeChatSummary: FfiConverterRustBuffer<List<ChatSummary>> {
    override fun read(buf: ByteBuffer): List<ChatSummary> {
        // If the count read here is negative, List construction throws IllegalArgumentException
        // instead of returning an empty list.
        val len = buf.getInt()
        return List<ChatSummary>(len) {
            FfiConverterTypeChatSummary.read(buf)
        }
    }

    override fun allocationSize(value: List<ChatSummary>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeChatSummary.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ChatSummary>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeChatSummary.write(it, buf)
        }
    }
}
