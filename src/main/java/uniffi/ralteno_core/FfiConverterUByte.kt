/*
 * Carries a UByte as one raw Byte: 255 lowers to -1 and lifts back to 255.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterUByte: FfiConverter<UByte, Byte> {
    override fun lift(value: Byte) = value.toUByte()

    /**
     * Keeps only the low 8 bits, so 300 gives 44.
     */
    fun lift(value: Int) = value.toUByte()

    override fun read(buf: ByteBuffer) = lift(buf.get())

    override fun lower(value: UByte) = value.toByte()

    override fun allocationSize(value: UByte) = 1UL

    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}
