package uniffi.ralteno_core

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal const val UNIFFI_RUST_FUTURE_POLL_READY: Byte = 0

/**
 * The coroutines waiting on a poll, keyed by the handle passed to the poll as its callback data.
 */
internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

internal object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    override fun callback(`data`: Long, `pollResult`: Byte) {
        uniffiContinuationHandleMap.remove(data).resume(pollResult)
    }
}

/**
 * Drives a future the library returned: polls until it is ready, completes it (errors are checked
 * with errorHandler there), lifts the result, and frees the future in every case.
 */
internal suspend fun <T, F, E : Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
    try {
        do {
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                pollFunc(
                    rustFuture,
                    uniffiRustFutureContinuationCallbackImpl,
                    uniffiContinuationHandleMap.insert(continuation),
                )
            }
        } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)

        return liftFunc(
            uniffiRustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) },
        )
    } finally {
        freeFunc(rustFuture)
    }
}
