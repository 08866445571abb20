package uniffi.ralteno_core

import com.sun.jna.Structure

/**
 * Out-parameter of every synchronous call: code 0 is success, 1 an error serialized in error_buf,
 * 2 an unexpected failure whose message is error_buf's UTF-8 text.
 */
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = UNIFFI_CALL_SUCCESS
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean = code == UNIFFI_CALL_SUCCESS

    fun isError(): Boolean = code == UNIFFI_CALL_ERROR

    fun isPanic(): Boolean = code == UNIFFI_CALL_UNEXPECTED_ERROR

    companion object {
        const val UNIFFI_CALL_SUCCESS: Byte = 0
        const val UNIFFI_CALL_ERROR: Byte = 1
        const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2
    }
}
