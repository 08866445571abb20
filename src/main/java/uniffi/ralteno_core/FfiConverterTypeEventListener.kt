/*
 * Converts EventListener callback objects through the shared callback-interface converter, adding
 * no logic of its own.
 */
package uniffi.ralteno_core

public object FfiConverterTypeEventListener: FfiConverterCallbackInterface<EventListener>()
