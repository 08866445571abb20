/*
 * Converts a Product to and from a byte buffer by passing its six fields, in one fixed order, to
 * per-field converters; the prices use the unsigned long converter and images is a sequence of
 * strings. read, allocationSize and write must name the fields in the same order.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeProduct: FfiConverterRustBuffer<Product> {
    override fun read(buf: ByteBuffer): Product {
        // id comes first here, but ProductInput has no id, so the two layouts differ from the
        // first field on and neither can be read with the other's converter.
        return Product(
            id = FfiConverterString.read(buf),
            description = FfiConverterString.read(buf),
            originalPrice = FfiConverterULong.read(buf),
            discountPrice = FfiConverterULong.read(buf),
            images = FfiConverterSequenceString.read(buf),
            createdAt = FfiConverterLong.read(buf),
        )
    }

    override fun allocationSize(value: Product) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.description) +
            FfiConverterULong.allocationSize(value.originalPrice) +
            FfiConverterULong.allocationSize(value.discountPrice) +
            FfiConverterSequenceString.allocationSize(value.images) +
            FfiConverterLong.allocationSize(value.createdAt)
    )

    override fun write(value: Product, buf: ByteBuffer) {
            FfiConverterString.write(value.id, buf)
            FfiConverterString.write(value.description, buf)
            FfiConverterULong.write(value.originalPrice, buf)
            FfiConverterULong.write(value.discountPrice, buf)
            FfiConverterSequenceString.write(value.images, buf)
            FfiConverterLong.write(value.createdAt, buf)
    }
}
