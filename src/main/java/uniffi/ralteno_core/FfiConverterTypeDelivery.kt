/*
 * Encodes and decodes a Delivery record: a contact id, a name, a message state and an optional
 * error text. All three methods keep the order id, name, state, error. The state goes through its
 * own converter, so its encoding must stay in step with that converter.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

object FfiConverterTypeDelivery: FfiConverterRustBuffer<Delivery> {
    override fun read(buf: ByteBuffer): Delivery {
        return Delivery(
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeMessageState.read(buf),
        FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: Delivery) = (
            FfiConverterUInt.allocationSize(value.contactId) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterTypeMessageState.allocationSize(value.state) +
            FfiConverterOptionalString.allocationSize(value.error)
    )

    override fun write(value: Delivery, buf: ByteBuffer) {
            FfiConverterUInt.write(value.contactId, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterTypeMessageState.write(value.state, buf)
            FfiConverterOptionalString.write(value.error, buf)
    }
}
