package uniffi.ralteno_core

import com.sun.jna.Callback

/**
 * Vtable slot the library calls when it drops a callback handle.
 */
interface UniffiCallbackInterfaceFree : Callback {
    fun callback(`handle`: Long)
}
