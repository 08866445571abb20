/*
 * Encodes and decodes a Token as a flat run of seven fields in a ByteBuffer. read consumes the
 * fields in exactly the order write produces them, and allocationSize adds up each field's encoded
 * size so the buffer can be sized before write runs.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

internal object FfiConverterTypeToken: FfiConverterRustBuffer<Token> {
    override fun read(buf: ByteBuffer): Token {
        // Constructor arguments are positional, so reordering this list or the calls in write
        // shifts every later field and corrupts the decode.
        return Token(
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterUByte.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * decimals always adds 1 byte, as FfiConverterUByte reports.
     */
    override fun allocationSize(value: Token) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterULong.allocationSize(value.chainId) +
            FfiConverterString.allocationSize(value.chainName) +
            FfiConverterString.allocationSize(value.symbol) +
            FfiConverterOptionalString.allocationSize(value.address) +
            FfiConverterUByte.allocationSize(value.decimals) +
            FfiConverterBoolean.allocationSize(value.packets)
    )

    override fun write(value: Token, buf: ByteBuffer) {
            FfiConverterString.write(value.id, buf)
            FfiConverterULong.write(value.chainId, buf)
            FfiConverterString.write(value.chainName, buf)
            FfiConverterString.write(value.symbol, buf)
            FfiConverterOptionalString.write(value.address, buf)
            FfiConverterUByte.write(value.decimals, buf)
            FfiConverterBoolean.write(value.packets, buf)
    }
}
