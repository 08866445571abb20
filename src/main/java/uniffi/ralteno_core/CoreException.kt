package uniffi.ralteno_core

sealed class CoreException(message: String) : Exception(message) {
    // Each variant is a nested class
    // Flat enums carries a string error message, so no special implementation is necessary.
    class Failed(message: String) : CoreException(message)

    /**
     * The companion is the handler: it lifts an error buffer into a CoreException.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CoreException> {
        override fun lift(error_buf: RustBuffer.ByValue): CoreException = FfiConverterTypeCoreError.lift(error_buf)
    }
}
