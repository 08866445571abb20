/*
 * Converts a Reaction to and from a ByteBuffer as emoji, count and mine, in that fixed order.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeReaction: FfiConverterRustBuffer<Reaction> {
    override fun read(buf: ByteBuffer): Reaction {
        // Fields are read back in the order write puts them, then passed positionally to the
        // constructor.
        return Reaction(
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: Reaction) = (
            FfiConverterString.allocationSize(value.emoji) +
            FfiConverterUInt.allocationSize(value.count) +
            FfiConverterBoolean.allocationSize(value.mine)
    )

    override fun write(value: Reaction, buf: ByteBuffer) {
        FfiConverterString.write(value.emoji, buf)
        FfiConverterUInt.write(value.count, buf)
        FfiConverterBoolean.write(value.mine, buf)
    }
}
