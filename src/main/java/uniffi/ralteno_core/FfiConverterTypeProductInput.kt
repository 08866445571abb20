/*
 * Converts a ProductInput, which holds Product's fields without id or createdAt, to and from a
 * byte buffer in one fixed order shared by read, allocationSize and write.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeProductInput: FfiConverterRustBuffer<ProductInput> {
    override fun read(buf: ByteBuffer): ProductInput {
        // Fields are consumed in the order written, with description first, so this order must
        // match the order in write.
        return ProductInput(
            description = FfiConverterString.read(buf),
            originalPrice = FfiConverterULong.read(buf),
            discountPrice = FfiConverterULong.read(buf),
            images = FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: ProductInput) = (
            FfiConverterString.allocationSize(value.description) +
            FfiConverterULong.allocationSize(value.originalPrice) +
            FfiConverterULong.allocationSize(value.discountPrice) +
            FfiConverterSequenceString.allocationSize(value.images)
    )

    override fun write(value: ProductInput, buf: ByteBuffer) {
            FfiConverterString.write(value.description, buf)
            FfiConverterULong.write(value.originalPrice, buf)
            FfiConverterULong.write(value.discountPrice, buf)
            FfiConverterSequenceString.write(value.images, buf)
    }
}
