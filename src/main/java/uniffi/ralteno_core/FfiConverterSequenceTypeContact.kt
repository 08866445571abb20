package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeContact: FfiConverterRustBuffer<List<Contact>> {
    override fun read(buf: ByteBuffer): List<Contact> {
        val len = buf.getInt()
        return List<Contact>(len) {
            FfiConverterTypeContact.read(buf)
        }
    }

    override fun allocationSize(value: List<Contact>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeContact.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Contact>, buf: ByteBuffer) {
        // The count is written first so that read knows how many contacts to decode. The buffer
        // must have at least allocationSize bytes remaining, or a put throws.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeContact.write(it, buf)
        }
    }
}
