/*
 * Converts DappTx to and from a ByteBuffer as a flat run of its 26 fields, each delegated to the
 * converter for its type. read, allocationSize and write walk the fields in the same order, from
 * chainId to error, and that order is the only thing that tells one field from the next. Any
 * change to DappTx's fields therefore needs the same edit at the same position in all three
 * methods.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeDappTx: FfiConverterRustBuffer<DappTx> {
    override fun read(buf: ByteBuffer): DappTx {
        // Each read is a constructor argument by position, so the 26 calls must stay in DappTx's
        // parameter order. Several neighbours share a type, such as chainName and to, or the four
        // booleans nft through danger, so a misplaced line still decodes without error but fills
        // the wrong fields.
        return DappTx(
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Adds up each field's encoded size so the caller can size a buffer before write runs; a field
     * left out here would leave that buffer too small for the bytes write emits.
     */
    override fun allocationSize(value: DappTx) = (
            FfiConverterULong.allocationSize(value.`chainId`) +
            FfiConverterString.allocationSize(value.`chainName`) +
            FfiConverterString.allocationSize(value.`to`) +
            FfiConverterBoolean.allocationSize(value.`toIsContract`) +
            FfiConverterString.allocationSize(value.`value`) +
            FfiConverterString.allocationSize(value.`symbol`) +
            FfiConverterUInt.allocationSize(value.`dataLen`) +
            FfiConverterOptionalString.allocationSize(value.`selector`) +
            FfiConverterOptionalString.allocationSize(value.`action`) +
            FfiConverterOptionalString.allocationSize(value.`counterparty`) +
            FfiConverterOptionalString.allocationSize(value.`from`) +
            FfiConverterOptionalString.allocationSize(value.`token`) +
            FfiConverterOptionalString.allocationSize(value.`tokenAmount`) +
            FfiConverterOptionalString.allocationSize(value.`tokenSymbol`) +
            FfiConverterBoolean.allocationSize(value.`tokenKnown`) +
            FfiConverterBoolean.allocationSize(value.`unlimited`) +
            FfiConverterOptionalString.allocationSize(value.`expiry`) +
            FfiConverterBoolean.allocationSize(value.`nft`) +
            FfiConverterBoolean.allocationSize(value.`rawAmount`) +
            FfiConverterBoolean.allocationSize(value.`extraData`) +
            FfiConverterBoolean.allocationSize(value.`danger`) +
            FfiConverterString.allocationSize(value.`gas`) +
            FfiConverterString.allocationSize(value.`fee`) +
            FfiConverterString.allocationSize(value.`balance`) +
            FfiConverterString.allocationSize(value.`ticket`) +
            FfiConverterOptionalString.allocationSize(value.`error`)
    )

    /**
     * The peer decodes by position, so this sequence must mirror read call for call.
     */
    override fun write(value: DappTx, buf: ByteBuffer) {
            FfiConverterULong.write(value.`chainId`, buf)
            FfiConverterString.write(value.`chainName`, buf)
            FfiConverterString.write(value.`to`, buf)
            FfiConverterBoolean.write(value.`toIsContract`, buf)
            FfiConverterString.write(value.`value`, buf)
            FfiConverterString.write(value.`symbol`, buf)
            FfiConverterUInt.write(value.`dataLen`, buf)
            // selector through tokenSymbol are seven optional strings in a row, so their relative
            // order is held only by this listing matching read.
            FfiConverterOptionalString.write(value.`selector`, buf)
            FfiConverterOptionalString.write(value.`action`, buf)
            FfiConverterOptionalString.write(value.`counterparty`, buf)
            FfiConverterOptionalString.write(value.`from`, buf)
            FfiConverterOptionalString.write(value.`token`, buf)
            FfiConverterOptionalString.write(value.`tokenAmount`, buf)
            FfiConverterOptionalString.write(value.`tokenSymbol`, buf)
            FfiConverterBoolean.write(value.`tokenKnown`, buf)
            FfiConverterBoolean.write(value.`unlimited`, buf)
            FfiConverterOptionalString.write(value.`expiry`, buf)
            FfiConverterBoolean.write(value.`nft`, buf)
            FfiConverterBoolean.write(value.`rawAmount`, buf)
            FfiConverterBoolean.write(value.`extraData`, buf)
            FfiConverterBoolean.write(value.`danger`, buf)
            // gas, fee, balance and ticket are four required strings in a row, followed by the
            // optional error last, matching the final five reads.
            FfiConverterString.write(value.`gas`, buf)
            FfiConverterString.write(value.`fee`, buf)
            FfiConverterString.write(value.`balance`, buf)
            FfiConverterString.write(value.`ticket`, buf)
            FfiConverterOptionalString.write(value.`error`, buf)
    }
}
