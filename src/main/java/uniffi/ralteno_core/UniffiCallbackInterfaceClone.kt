package uniffi.ralteno_core

import com.sun.jna.Callback

/**
 * Vtable slot the library calls for a second handle to the same callback object.
 */
interface UniffiCallbackInterfaceClone : Callback {
    fun callback(`handle`: Long): Long
}
