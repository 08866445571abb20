/*
 * Serializes an optional Account as a tag byte, 0 for null or 1 followed by the Account's own
 * encoding, so read, write and allocationSize all account for that one extra byte.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeAccount: FfiConverterRustBuffer<Account?> {
    override fun read(buf: ByteBuffer): Account? {
        // Any nonzero tag counts as present, not only 1.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeAccount.read(buf)
    }

    override fun allocationSize(value: Account?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeAccount.allocationSize(value)
        }
    }

    override fun write(value: Account?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeAccount.write(value, buf)
        }
    }
}
