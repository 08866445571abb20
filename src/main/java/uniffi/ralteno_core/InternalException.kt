/*
 * An unchecked exception that carries only the given message and passes it to `kotlin.Exception`.
 */
package uniffi.ralteno_core

class InternalException(message: String) : kotlin.Exception(message)
