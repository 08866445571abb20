/*
 * Passes Account objects across the boundary as 64-bit handles: lower hands out a cloned handle,
 * lift wraps a handle in a new Account, and read and write move that handle as 8 bytes.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeAccount: FfiConverter<Account, Long> {
    override fun lower(value: Account): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Account {
        return Account(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Account {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Account) = 8UL

    override fun write(value: Account, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
