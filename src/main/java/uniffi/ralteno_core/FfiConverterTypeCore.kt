/*
 * Moves a Core across the boundary as one Long handle: lift wraps it in a new Core, lower yields
 * uniffiCloneHandle(), and read and write carry it in eight bytes.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeCore: FfiConverter<Core, Long> {
    override fun lift(value: Long): Core {
        return Core(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Core {
        return lift(buf.getLong())
    }

    override fun lower(value: Core): Long {
        return value.uniffiCloneHandle()
    }

    override fun allocationSize(value: Core) = 8UL

    override fun write(value: Core, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
