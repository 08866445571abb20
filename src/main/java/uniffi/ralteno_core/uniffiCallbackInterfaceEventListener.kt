/*
 * Routes native callbacks to a Kotlin event listener. Native code passes a handle, which is looked
 * up in the converter's handle map, and the arguments are lifted before onEvent is called. Any
 * exception becomes an unexpected-error status that carries the stack trace. The free and clone
 * callbacks remove or duplicate map entries, and register passes the vtable of all three to the
 * native library.
 */
package uniffi.ralteno_core

import com.sun.jna.Pointer

@Suppress("UNUSED_EXPRESSION")
internal object uniffiCallbackInterfaceEventListener {
    internal object onEvent : UniffiCallbackInterfaceEventListenerMethod0 {
        override fun callback(
            uniffiHandle: Long,
            `accountId`: Int,
            `event`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            // This lookup sits outside the try, so a failed lookup is not reported through the
            // call status.
            val uniffiObj =
                FfiConverterTypeEventListener.handleMap.get(uniffiHandle)
            val makeCall = {
                uniffiObj.onEvent(
                    FfiConverterUInt.lift(`accountId`),
                    FfiConverterTypeEvent.lift(`event`),
                )
            }
            // onEvent returns Unit, so nothing is written to uniffiOutReturn.
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                var message = ""
                try {
                    // Formatting the stack trace can itself throw, and then the message stays
                    // empty.
                    message = e.stackTraceToString()
                } catch (ignored: Throwable) {
                }
                uniffiCallStatus.code = UniffiRustCallStatus.UNIFFI_CALL_UNEXPECTED_ERROR
                uniffiCallStatus.error_buf = FfiConverterString.lower(message)
            }
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeEventListener.handleMap.remove(handle)
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            return FfiConverterTypeEventListener.handleMap.clone(handle)
        }
    }

    internal var vtable =
        UniffiVTableCallbackInterfaceEventListener.UniffiByValue(
            uniffiFree,
            uniffiClone,
            onEvent,
        )

    // Registers the vtable with the native library
    internal fun register(lib: UniffiLib) {
        lib.uniffi_ralteno_core_fn_init_callback_vtable_eventlistener(vtable)
    }
}
