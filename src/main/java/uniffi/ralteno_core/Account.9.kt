package uniffi.ralteno_core

import java.util.concurrent.atomic.AtomicLong

open class Account: Disposable, AutoCloseable, AccountInterface
{

    private val cleanable: UniffiCleaner.Cleanable?
    private val callCounter: AtomicLong = AtomicLong(1L)

    // Runs block with a handle while callCounter holds one extra count for the call. The counter
    // starts at 1 and 0 means the object is gone, so cleanup only runs once no call is still using
    // the handle.
    private inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses the call instead of letting c + 1 wrap to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets the value from uniffiCloneHandle, not a stored handle.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // cleanable may be null, in which case nothing is freed here.
                cleanable?.clean()
            }
        }
    }

    
    /**
     * Sets whether this account is muted.
     */
    @Suppress("NAME_SHADOWING")
    override fun `setAccountMuted`(`muted`: kotlin.Boolean)
            = callWithHandle {
    val _status = UniffiRustCallStatus()
    val returnValue = UniffiLib.uniffi_ralteno_core_fn_method_account_set_account_muted(
        it,
        FfiConverterBoolean.lower(`muted`),
        _status
        )
    // Must run before returnValue is used, because the returned value has no meaning when the
    // status reports an error.
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    // This is the value returned by setAccountMuted. Its type depends on the FFI function.
    returnValue
    }
    
    /**
     * Sets this account's tag.
     */
    @Suppress("NAME_SHADOWING")
    override fun `setAccountTag`(`tag`: kotlin.String)
            = callWithHandle {
    val _status = UniffiRustCallStatus()
    val returnValue = UniffiLib.uniffi_ralteno_core_fn_method_account_set_account_tag(
        it,
        FfiConverterString.lower(`tag`),
        _status
        )
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    returnValue
    }
    
    @Suppress("NAME_SHADOWING")
    override fun `setSettings`(`settings`: Settings)
            = callWithHandle {
    val _status = UniffiRustCallStatus()
    val returnValue = UniffiLib.uniffi_ralteno_core_fn_method_account_set_settings(
        it,
        FfiConverterTypeSettings.lower(`settings`),
        _status
        )
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    returnValue
    }
    
    override fun `settings`(): Settings {
            // The lift runs after callWithHandle returns, so it only decodes the returned buffer
            // and no longer needs the handle.
            return FfiConverterTypeSettings.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val returnValue = UniffiLib.uniffi_ralteno_core_fn_method_account_settings(
        it,
        _status
        )
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    returnValue
    })
    }
    
    
    /**
     * Fetches this account's shop info.
     */
    @Throws(CoreException::class)    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `shopInfo`(): ShopInfo {
        return uniffiRustCallAsync(
        callWithHandle {
            // The trailing comma leaves the handle as the only argument, and the result is a
            // future handle that uniffiRustCallAsync polls, completes and then frees.
            UniffiLib.uniffi_ralteno_core_fn_method_account_shop_info(
                it,
                )
        },
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeShopInfo.lift(it) },
        // error handler
        CoreException.ErrorHandler,
        )
    }
    
    /**
     * Opens this account's shop and returns the updated shop info.
     */
    @Throws(CoreException::class)    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `shopOpen`(): ShopInfo {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_ralteno_core_fn_method_account_shop_open(
                it,
                )
        },
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeShopInfo.lift(it) },
        // error handler
        CoreException.ErrorHandler,
        )
    }
    
    /**
     * Publishes a product and returns it.
     */
    @Throws(CoreException::class)    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `shopPublish`(`input`: ProductInput): Product {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_ralteno_core_fn_method_account_shop_publish(
                it,
                FfiConverterTypeProductInput.lower(`input`),
                )
        },
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeProduct.lift(it) },
        // error handler
        CoreException.ErrorHandler,
        )
    }
    
    /**
     * Remove a product by id.
     */
    @Throws(CoreException::class)    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `shopRemove`(`productId`: kotlin.String) {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_ralteno_core_fn_method_account_shop_remove(
                it,
                FfiConverterString.lower(`productId`),
                )
        },
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_void(future) },
        // lift function
        { Unit },
        // error handler
        CoreException.ErrorHandler,
        )
    }
    
    /**
     * Fetches this account's per-asset balances.
     */
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `balances`(): List<Balance> {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_ralteno_core_fn_method_account_balances(
                it,
                )
        },
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceTypeBalance.lift(it) },
        // error handler
        UniffiNullRustCallStatusErrorHandler,
        )
    }
    
    /**
     * Estimates sending `amount` of `tokenId` to `to`.
     */
    @Throws(CoreException::class)    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `estimateSend`(`tokenId`: kotlin.String, `to`: kotlin.String, `amount`: kotlin.String): SendEstimate {
        // amount is passed through as a string and is not parsed or checked on this side.
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_ralteno_core_fn_method_account_estimate_send(
                it,
                FfiConverterString.lower(`tokenId`),
                FfiConverterString.lower(`to`),
                FfiConverterString.lower(`amount`),
                )
        },
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeSendEstimate.lift(it) },
        // error handler
        CoreException.ErrorHandler,
        )
    }

}
