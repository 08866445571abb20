/*
 * Converts a ReactionBy to and from a ByteBuffer as an optional contactId, followed by name and
 * emoji.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeReactionBy: FfiConverterRustBuffer<ReactionBy> {
    override fun read(buf: ByteBuffer): ReactionBy {
        // The argument order matches write: the id comes first, then the two strings.
        return ReactionBy(
            FfiConverterOptionalUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: ReactionBy) = (
            FfiConverterOptionalUInt.allocationSize(value.contactId) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterString.allocationSize(value.emoji)
    )

    override fun write(value: ReactionBy, buf: ByteBuffer) {
        // contactId is nullable, so it uses the optional converter, while name and emoji are plain
        // strings.
        FfiConverterOptionalUInt.write(value.contactId, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterString.write(value.emoji, buf)
    }
}
