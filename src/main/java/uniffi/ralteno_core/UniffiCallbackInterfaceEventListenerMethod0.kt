package uniffi.ralteno_core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * Vtable slot for EventListener.onEvent: the event arrives serialized and is owned by the callee.
 */
interface UniffiCallbackInterfaceEventListenerMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `accountId`: Int,
        `event`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        `uniffiCallStatus`: UniffiRustCallStatus,
    )
}
