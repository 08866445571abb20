package uniffi.ralteno_core

import com.sun.jna.Callback

/**
 * Called by the library once per poll: data is the handle the poll was given, pollResult 0 when
 * the future is ready and 1 when it should be polled again.
 */
interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(`data`: Long, `pollResult`: Byte)
}
