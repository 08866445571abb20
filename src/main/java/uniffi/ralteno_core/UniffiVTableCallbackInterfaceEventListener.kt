/*
 * JNA lays the fields out in FieldOrder, so these three must stay in the slot order the library
 * reads.
 */
package uniffi.ralteno_core

import com.sun.jna.Structure

/**
 * The function table handed to the library for EventListener, in the order free, clone, onEvent.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onEvent")
open class UniffiVTableCallbackInterfaceEventListener(
    @JvmField var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    @JvmField var `uniffiClone`: UniffiCallbackInterfaceClone? = null,
    @JvmField var `onEvent`: UniffiCallbackInterfaceEventListenerMethod0? = null,
) : Structure() {
    /**
     * This Structure.ByValue variant passes the table as a struct value; it only forwards the
     * three slots to the parent.
     */
    class UniffiByValue(
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
        `uniffiClone`: UniffiCallbackInterfaceClone? = null,
        `onEvent`: UniffiCallbackInterfaceEventListenerMethod0? = null,
    ) : UniffiVTableCallbackInterfaceEventListener(`uniffiFree`, `uniffiClone`, `onEvent`), Structure.ByValue
}
