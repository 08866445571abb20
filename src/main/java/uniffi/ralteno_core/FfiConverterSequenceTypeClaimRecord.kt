package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeClaimRecord: FfiConverterRustBuffer<List<ClaimRecord>> {
    override fun read(buf: ByteBuffer): List<ClaimRecord> {
        val len = buf.getInt()
        return List<ClaimRecord>(len) {
            FfiConverterTypeClaimRecord.read(buf)
        }
    }

    override fun allocationSize(value: List<ClaimRecord>): ULong {
        // The size is the 4-byte count plus each record's own size; two records of 10 bytes each
        // give 4 + 20 = 24.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeClaimRecord.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ClaimRecord>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeClaimRecord.write(it, buf)
        }
    }
}
