package uniffi.ralteno_core

import java.util.concurrent.atomic.AtomicLong

/**
 * Wraps a Rust-side account. callCounter tracks live use: zero means the object is destroyed, and
 * each method holds one extra count for the duration of its FFI call.
 */
open class Account: Disposable, AutoCloseable, AccountInterface {

    /**
     * Null when there is nothing to free. The ?. calls then skip cleanup.
     */
    private val cleanable: UniffiCleaner.Cleanable?

    private val callCounter: AtomicLong

    @Throws(CoreException::class)
    override fun `setContactName`(`contactId`: kotlin.UInt, `name`: kotlin.String)
        {
            // Raise the call counter so the Rust object stays alive during the call.
            while (true) {
                // Read, check, then compareAndSet. If another thread changes the count in between,
                // the CAS fails and the loop retries with the fresh value.
                val count = this.callCounter.get()
                // Zero is final. Once the count has reached zero the Rust object may already be
                // freed, so no new call may start.
                if (count == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                // Incrementing past Long.MAX_VALUE would wrap to a negative count. Leaving the
                // loop reaches the overflow throw instead.
                if (count == Long.MAX_VALUE) {
                    break
                }
                if (this.callCounter.compareAndSet(count, count + 1L)) {
                    try {
                        // Taken only after the count is raised, so the Rust object cannot be freed
                        // while this handle is in use.
                        val handle = uniffiCloneHandle()
                        val _status = UniffiRustCallStatus()
                        UniffiLib.uniffi_ralteno_core_fn_method_account_set_contact_name(handle, FfiConverterUInt.lower(`contactId`), FfiConverterString.lower(`name`),  _status)
                        // Turns an error status into a CoreException, the exception declared by
                        // @Throws above.
                        uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
                    } finally {
                        // If this decrement reaches zero, this call was the last holder. It frees
                        // the Rust object, even when the call itself threw. Example: with a count
                        // of 2 during the call, if the other holder drops to leave 1, this
                        // decrement goes 1 to 0 and runs clean().
                        if (this.callCounter.decrementAndGet() == 0L) {
                            cleanable?.clean()
                        }
                    }
                    // Reached only after a successful CAS. A failed CAS falls through and loops
                    // again.
                    return
                }
            }
            // Reached only via the Long.MAX_VALUE break.
            throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
        }
    
    override fun `setDraft`(`chatId`: kotlin.UInt, `text`: kotlin.String?)
        {
            // Raise the call counter so the Rust object stays alive during the call.
            while (true) {
                val count = this.callCounter.get()
                if (count == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                if (count == Long.MAX_VALUE) {
                    break
                }
                if (this.callCounter.compareAndSet(count, count + 1L)) {
                    try {
                        val handle = uniffiCloneHandle()
                        val _status = UniffiRustCallStatus()
                        // A null text is passed through FfiConverterOptionalString, so null and
                        // empty string stay distinct.
                        UniffiLib.uniffi_ralteno_core_fn_method_account_set_draft(handle, FfiConverterUInt.lower(`chatId`), FfiConverterOptionalString.lower(`text`),  _status)
                        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
                    } finally {
                        if (this.callCounter.decrementAndGet() == 0L) {
                            cleanable?.clean()
                        }
                    }
                    return
                }
            }
            throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
        }
    
    @Throws(CoreException::class)
    override fun `setPinned`(`chatId`: kotlin.UInt, `pinned`: kotlin.Boolean)
        {
            // Raise the call counter so the Rust object stays alive during the call.
            while (true) {
                val count = this.callCounter.get()
                if (count == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                if (count == Long.MAX_VALUE) {
                    break
                }
                if (this.callCounter.compareAndSet(count, count + 1L)) {
                    try {
                        val handle = uniffiCloneHandle()
                        val _status = UniffiRustCallStatus()
                        UniffiLib.uniffi_ralteno_core_fn_method_account_set_pinned(handle, FfiConverterUInt.lower(`chatId`), FfiConverterBoolean.lower(`pinned`),  _status)
                        uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
                    } finally {
                        if (this.callCounter.decrementAndGet() == 0L) {
                            cleanable?.clean()
                        }
                    }
                    return
                }
            }
            throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
        }
    
    /**
     * The returned list is lifted after the counter is released. The lift uses only the returned
     * value, never this object's handle.
     */
    override fun `sharedChats`(`contactId`: kotlin.UInt): List<ChatSummary> {
            // Raise the call counter so the Rust object stays alive during the call.
            while (true) {
                val count = this.callCounter.get()
                if (count == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                if (count == Long.MAX_VALUE) {
                    break
                }
                if (this.callCounter.compareAndSet(count, count + 1L)) {
                    // The try yields the raw result so the finally can release the count before
                    // lifting. A failed status skips the lift.
                    val value = try {
                        val handle = uniffiCloneHandle()
                        val _status = UniffiRustCallStatus()
                        val result = UniffiLib.uniffi_ralteno_core_fn_method_account_shared_chats(handle, FfiConverterUInt.lower(`contactId`),  _status)
                        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
                        result
                    } finally {
                        if (this.callCounter.decrementAndGet() == 0L) {
                            cleanable?.clean()
                        }
                    }
                    return FfiConverterSequenceTypeChatSummary.lift(value)
                }
            }
            throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
        }
    
    @Throws(CoreException::class)
    override fun `unblockContact`(`contactId`: kotlin.UInt)
        {
            // Raise the call counter so the Rust object stays alive during the call.
            while (true) {
                val count = this.callCounter.get()
                if (count == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                if (count == Long.MAX_VALUE) {
                    break
                }
                if (this.callCounter.compareAndSet(count, count + 1L)) {
                    try {
                        val handle = uniffiCloneHandle()
                        val _status = UniffiRustCallStatus()
                        UniffiLib.uniffi_ralteno_core_fn_method_account_unblock_contact(handle, FfiConverterUInt.lower(`contactId`),  _status)
                        uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
                    } finally {
                        if (this.callCounter.decrementAndGet() == 0L) {
                            cleanable?.clean()
                        }
                    }
                    return
                }
            }
            throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
        }
    
    @Throws(CoreException::class)
    override fun `unmute`(`chatId`: kotlin.UInt)
        {
            // Raise the call counter so the Rust object stays alive during the call.
            while (true) {
                val count = this.callCounter.get()
                if (count == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                if (count == Long.MAX_VALUE) {
                    break
                }
                if (this.callCounter.compareAndSet(count, count + 1L)) {
                    try {
                        val handle = uniffiCloneHandle()
                        val _status = UniffiRustCallStatus()
                        UniffiLib.uniffi_ralteno_core_fn_method_account_unmute(handle, FfiConverterUInt.lower(`chatId`),  _status)
                        uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
                    } finally {
                        if (this.callCounter.decrementAndGet() == 0L) {
                            cleanable?.clean()
                        }
                    }
                    return
                }
            }
            throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
        }
    
    override fun `dappMessage`(`origin`: kotlin.String, `raw`: kotlin.String): DappMessage {
            // Raise the call counter so the Rust object stays alive during the call.
            while (true) {
                val count = this.callCounter.get()
                if (count == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                if (count == Long.MAX_VALUE) {
                    break
                }
                if (this.callCounter.compareAndSet(count, count + 1L)) {
                    val value = try {
                        val handle = uniffiCloneHandle()
                        val _status = UniffiRustCallStatus()
                        val result = UniffiLib.uniffi_ralteno_core_fn_method_account_dapp_message(handle, FfiConverterString.lower(`origin`), FfiConverterString.lower(`raw`),  _status)
                        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
                        result
                    } finally {
                        if (this.callCounter.decrementAndGet() == 0L) {
                            cleanable?.clean()
                        }
                    }
                    // Runs outside the counted region. Only the returned value is touched, not the
                    // handle.
                    return FfiConverterTypeDappMessage.lift(value)
                }
            }
            throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
        }
    
    /**
     * In the async methods the count is held only while the future is created, not while it is
     * awaited.
     */
    @Throws(CoreException::class)
    override suspend fun `dappCheckTx`(`chainId`: kotlin.ULong, `origin`: kotlin.String, `txJson`: kotlin.String) : DappTx {
        // Raise the call counter so the Rust object stays alive while the future is created.
        while (true) {
            val count = this.callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (this.callCounter.compareAndSet(count, count + 1L)) {
                // The scheduling call itself passes no call status. Errors surface only when the
                // future completes.
                val future = try {
                    val thisPtr = uniffiCloneHandle()
                    UniffiLib.uniffi_ralteno_core_fn_method_account_dapp_check_tx(
                        thisPtr,
                        FfiConverterULong.lower(`chainId`),FfiConverterString.lower(`origin`),FfiConverterString.lower(`txJson`)
                        )
                } finally {
                    // Released before suspending. A destroy that happens during the await is not
                    // blocked by this call.
                    if (this.callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                // Poll, complete and free must all be the rust_buffer variants to match the result
                // type. The lift turns that buffer into a DappTx, and CoreException.ErrorHandler
                // maps failures.
                return uniffiRustCallAsync(
                future,
                { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
                // lift function
                { FfiConverterTypeDappTx.lift(it) },
                // Error FFI converter
                CoreException.ErrorHandler,
            )
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }

    
    /**
     * The same pattern as dappCheckTx. The result is lifted as a plain String.
     */
    @Throws(CoreException::class)
    override suspend fun `dappRpc`(`chainId`: kotlin.ULong, `origin`: kotlin.String, `method`: kotlin.String, `paramsJson`: kotlin.String) : kotlin.String {
        // Raise the call counter so the Rust object stays alive while the future is created.
        while (true) {
            val count = this.callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (this.callCounter.compareAndSet(count, count + 1L)) {
                val future = try {
                    val thisPtr = uniffiCloneHandle()
                    UniffiLib.uniffi_ralteno_core_fn_method_account_dapp_rpc(
                        thisPtr,
                        FfiConverterULong.lower(`chainId`),FfiConverterString.lower(`origin`),FfiConverterString.lower(`method`),FfiConverterString.lower(`paramsJson`)
                        )
                } finally {
                    if (this.callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                // The future is handed off here. Polling, completion and freeing all go through
                // the three lambdas below, so the future must not be freed anywhere else.
                return uniffiRustCallAsync(
                future,
                { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
                // lift function
                { FfiConverterString.lift(it) },
                // Error FFI converter
                CoreException.ErrorHandler,
            )
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }

    
    /**
     * A synchronous sign call. Unlike the dapp RPC and transaction methods it blocks the caller
     * and holds the count for the whole call.
     */
    @Throws(CoreException::class)
    override fun `dappPersonalSign`(`messageHex`: kotlin.String): kotlin.String {
            // Raise the call counter so the Rust object stays alive during the call.
            while (true) {
                val count = this.callCounter.get()
                if (count == 0L) {
                    throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
                }
                if (count == Long.MAX_VALUE) {
                    break
                }
                if (this.callCounter.compareAndSet(count, count + 1L)) {
                    val value = try {
                        val handle = uniffiCloneHandle()
                        val _status = UniffiRustCallStatus()
                        val result = UniffiLib.uniffi_ralteno_core_fn_method_account_dapp_personal_sign(handle, FfiConverterString.lower(`messageHex`),  _status)
                        // An error status becomes a CoreException before any result is lifted.
                        uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
                        result
                    } finally {
                        if (this.callCounter.decrementAndGet() == 0L) {
                            cleanable?.clean()
                        }
                    }
                    return FfiConverterString.lift(value)
                }
            }
            throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }

    
    /**
     * Four arguments are passed through in order: chainId, txJson, confirmedFee, ticketIn. Their
     * order must match the Rust function signature.
     */
    @Throws(CoreException::class)
    override suspend fun `dappSendTx`(`chainId`: kotlin.ULong, `txJson`: kotlin.String, `confirmedFee`: kotlin.String, `ticketIn`: kotlin.String) : kotlin.String {
        // Raise the call counter so the Rust object stays alive while the future is created.
        while (true) {
            val count = this.callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (this.callCounter.compareAndSet(count, count + 1L)) {
                val future = try {
                    val thisPtr = uniffiCloneHandle()
                    UniffiLib.uniffi_ralteno_core_fn_method_account_dapp_send_tx(
                        thisPtr,
                        FfiConverterULong.lower(`chainId`),FfiConverterString.lower(`txJson`),FfiConverterString.lower(`confirmedFee`),FfiConverterString.lower(`ticketIn`)
                        )
                } finally {
                    // The counted region ends once the future exists. The await that follows does
                    // not hold the count.
                    if (this.callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                // The String result is lifted from the rust buffer only after the future completes
                // successfully.
                return uniffiRustCallAsync(
                future,
                { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
                // lift function
                { FfiConverterString.lift(it) },
                // Error FFI converter
                CoreException.ErrorHandler,
            )
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }
    
}
