package uniffi.ralteno_core

/**
 * Lifts the error buffer of a call that reported code 1 into the exception the caller throws.
 */
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
