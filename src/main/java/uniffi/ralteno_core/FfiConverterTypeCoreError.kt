/*
 * Maps CoreException to a tagged layout: a four-byte int tag, where 1 stands for Failed, which
 * read follows with that variant's string.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeCoreError: FfiConverterRustBuffer<CoreException> {
    override fun read(buf: ByteBuffer): CoreException {
        
            // Tag 1 is the only known variant; any other value throws instead of returning an
            // error object.
            return when(buf.getInt()) {
            1 -> CoreException.Failed(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    override fun allocationSize(value: CoreException): ULong {
        return 4UL
    }

    override fun write(value: CoreException, buf: ByteBuffer) {
        when(value) {
            is CoreException.Failed -> {
                buf.putInt(1)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
