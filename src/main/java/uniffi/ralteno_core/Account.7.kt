package uniffi.ralteno_core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

@Suppress("NAME_SHADOWING")
open class Account: Disposable, AutoCloseable, AccountInterface {

    constructor(handle: Long) {
        this.handle = handle
        // The action holds only the handle, so registering it does not keep this object reachable.
        // If destroy() is never called, the cleaner runs the free once the object is collected.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Only used for tests. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // With a null handle, uniffiCloneHandle throws NullPointerException, and cleanup does
        // nothing because cleanable is null.
        this.handle = null
        this.cleanable = null
    }

    protected val handle: Long?
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 as the object's own reference, released by destroy(); each call in flight adds 1
     * more. The native object is freed only when the count reaches 0, so destroy() during a call
     * defers the free until that call ends.
     */
    private val callCounter = AtomicLong(1)

    /**
     * compareAndSet lets only the first call drop the initial count. Later calls do nothing, so
     * the count cannot be taken below the number of calls in flight.
     */
    open override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when no call is in flight; otherwise the last finishing call frees
                // it.
                cleanable?.clean()
            }
        }
    }

    @Throws(Exception::class)
    override fun close() {
        // Lets `use { }` and try-with-resources release the object through the same single-shot
        // path as destroy().
        destroy()
    }

    /**
     * Runs block with a cloned native handle while the counter is raised. Throws
     * IllegalStateException once the count has reached 0, or if one more increment would pass
     * Long.MAX_VALUE and wrap negative.
     */
    internal inline fun<R> callWithPointer(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Re-read on every retry. A failed compareAndSet means another thread changed the
            // count, and the 0 check must see the new value.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a handle from clone_account, never the stored one. For the suspend
            // methods the block only starts the future, so the counter guards starting the call,
            // not its completion.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Covers destroy() having run during this call: the free happens here, after the
                // block returns or throws.
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long?) : Runnable {
        override fun run() {
            // A null handle means no native object to free.
            handle?.let { handle ->
                uniffiRustCall { status ->
                    UniffiLib.uniffi_ralteno_core_fn_free_account(handle, status)
                }
            }
        }
    }

    /**
     * Does not touch callCounter. Calling it after the native object is freed is not guarded here.
     */
    fun uniffiCloneHandle(): Long {
        return uniffiRustCall { status ->
            UniffiLib.uniffi_ralteno_core_fn_clone_account(handle!!, status)
        }
    }

    /**
     * Runs synchronously on the calling thread. A native error is raised as CoreException.
     */
    @Throws(CoreException::class)
    open override fun `setSaved`(`msgId`: kotlin.UInt, `saved`: kotlin.Boolean)
        = callWithPointer {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_set_saved(it, FfiConverterUInt.lower(`msgId`), FfiConverterBoolean.lower(`saved`), _status)
}
    }

        @Throws(CoreException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `sendMedia`(`chatId`: kotlin.UInt, `filename`: kotlin.String, `mime`: kotlin.String, `state`: AttachState?, `messageBytes`: kotlin.ByteArray?): kotlin.UInt {
// The poll, complete and free functions must match the return type: u32 here, rust_buffer for
// String and record results, void for Unit. A mismatched set would misread the result.
return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_ralteno_core_fn_method_account_send_media(
        it,
        FfiConverterUInt.lower(`chatId`),FfiConverterString.lower(`filename`),FfiConverterString.lower(`mime`),FfiConverterOptionalTypeAttachState.lower(`state`),FfiConverterOptionalByteArray.lower(`messageBytes`),
    )
},
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_u32(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_u32(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_u32(future) },
        // lift function
        { FfiConverterUInt.lift(it) },
        // Error FFI converter
        CoreException.ErrorHandler,
        )
    }

        @Throws(CoreException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `sendText`(`chatId`: kotlin.UInt, `text`: kotlin.String, `replyTo`: kotlin.UInt?): kotlin.UInt {
return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_ralteno_core_fn_method_account_send_text(
        it,
        FfiConverterUInt.lower(`chatId`),FfiConverterString.lower(`text`),FfiConverterOptionalUInt.lower(`replyTo`),
    )
},
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_u32(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_u32(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_u32(future) },
        // lift function
        { FfiConverterUInt.lift(it) },
        // Error FFI converter
        CoreException.ErrorHandler,
        )
    }

        @Throws(CoreException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `sendVcard`(`chatId`: kotlin.UInt, `contactId`: kotlin.UInt): kotlin.UInt {
return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_ralteno_core_fn_method_account_send_vcard(
        it,
        FfiConverterUInt.lower(`chatId`),FfiConverterUInt.lower(`contactId`),
    )
},
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_u32(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_u32(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_u32(future) },
        // lift function
        { FfiConverterUInt.lift(it) },
        // Error FFI converter
        CoreException.ErrorHandler,
        )
    }

        /**
         * Returns Unit, so it uses the void future functions and a lift that ignores the value.
         */
        @Throws(CoreException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `setDisappearing`(`chatId`: kotlin.UInt, `seconds`: kotlin.UInt) {
return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_ralteno_core_fn_method_account_set_disappearing(
        it,
        FfiConverterUInt.lower(`chatId`),FfiConverterUInt.lower(`seconds`),
    )
},
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        CoreException.ErrorHandler,
        )
    }

        /**
         * The result is read from a rust_buffer and lifted as a String.
         */
        @Throws(CoreException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `claimPacket`(`msgId`: kotlin.UInt): kotlin.String {
return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_ralteno_core_fn_method_account_claim_packet(
        it,
        FfiConverterUInt.lower(`msgId`),
    )
},
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterString.lift(it) },
        // Error FFI converter
        CoreException.ErrorHandler,
        )
    }

        /**
         * amount is passed as a String, not a number, and is sent to the native side unchanged.
         */
        @Throws(CoreException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `estimatePacket`(`tokenId`: kotlin.String, `amount`: kotlin.String, `count`: kotlin.UInt): SendEstimate {
return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_ralteno_core_fn_method_account_estimate_packet(
        it,
        FfiConverterString.lower(`tokenId`),FfiConverterString.lower(`amount`),FfiConverterUInt.lower(`count`),
    )
},
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeSendEstimate.lift(it) },
        // Error FFI converter
        CoreException.ErrorHandler,
        )
    }

        @Throws(CoreException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `estimateTransfer`(`chatId`: kotlin.UInt, `tokenId`: kotlin.String, `amount`: kotlin.String): SendEstimate {
return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_ralteno_core_fn_method_account_estimate_transfer(
        it,
        FfiConverterUInt.lower(`chatId`),FfiConverterString.lower(`tokenId`),FfiConverterString.lower(`amount`),
    )
},
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeSendEstimate.lift(it) },
        // Error FFI converter
        CoreException.ErrorHandler,
        )
    }

        @Throws(CoreException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `packetStatus`(`msgId`: kotlin.UInt): PacketStatus {
return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_ralteno_core_fn_method_account_packet_status(
        it,
        FfiConverterUInt.lower(`msgId`),
    )
},
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypePacketStatus.lift(it) },
        // Error FFI converter
        CoreException.ErrorHandler,
        )
    }

    
}
