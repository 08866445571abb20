package uniffi.ralteno_core

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Bytes owned by this side, lent to the library by rustbuffer_from_bytes.
 */
@Structure.FieldOrder("len", "data")
open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
