/*
 * Encodes a DappTypedData record into a ByteBuffer and decodes it back for the Rust side. read,
 * allocationSize and write all walk the fields in one fixed order: five strings, the danger flag,
 * then the optional counterparty. Adding or moving a field means changing all three together.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

object FfiConverterTypeDappTypedData: FfiConverterRustBuffer<DappTypedData> {
    override fun read(buf: ByteBuffer): DappTypedData {
        // Arguments are positional, so this read order must also match the order of the
        // DappTypedData constructor's parameters.
        return DappTypedData(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Must total exactly the bytes that write emits for the same value, because the buffer is
     * sized from it.
     */
    override fun allocationSize(value: DappTypedData) = (
            FfiConverterString.allocationSize(value.domainName) +
            FfiConverterString.allocationSize(value.verifyingContract) +
            FfiConverterString.allocationSize(value.chainId) +
            FfiConverterString.allocationSize(value.primaryType) +
            FfiConverterString.allocationSize(value.fields) +
            FfiConverterBoolean.allocationSize(value.danger) +
            FfiConverterOptionalString.allocationSize(value.counterparty)
    )

    override fun write(value: DappTypedData, buf: ByteBuffer) {
            FfiConverterString.write(value.domainName, buf)
            FfiConverterString.write(value.verifyingContract, buf)
            FfiConverterString.write(value.chainId, buf)
            FfiConverterString.write(value.primaryType, buf)
            FfiConverterString.write(value.fields, buf)
            FfiConverterBoolean.write(value.danger, buf)
            FfiConverterOptionalString.write(value.counterparty, buf)
    }
}
