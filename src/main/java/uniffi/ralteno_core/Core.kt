/*
 * Wraps a native core object, reached through a Long handle, in a Kotlin class that exposes
 * account, mnemonic, proxy, backup, fetch and wallet-token operations. Every method goes through
 * callWithHandle, which raises an atomic call counter, passes a freshly cloned handle into a
 * UniffiLib function, and lowers the counter again, while FfiConverter objects lower the arguments
 * and lift the results. The counter starts at 1 for the object itself, so the cleaner frees the
 * native object only after destroy or close has run and every call in flight has returned.
 * Suspending methods use that path only to start a native future, which uniffiRustCallAsync then
 * polls, completes, frees and lifts.
 */
package uniffi.ralteno_core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class Core: Disposable, AutoCloseable, CoreInterface
{

    // Creates the native core from a data directory and an event listener, then hands the returned
    // handle to the handle constructor; a failure reported through the call status goes through
    // CoreException, so no Kotlin object is built.
    constructor(dataDir: kotlin.String, listener: EventListener) :
        this(UniffiWithHandle, 
        uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_constructor_core_new(
        FfiConverterString.lower(dataDir), FfiConverterTypeEventListener.lower(listener), _status)
}
    )

    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // Registering with the cleaner means the native object is freed even if destroy is never
        // called, once this instance becomes unreachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     */
    constructor(noHandle: NoHandle) {
        // A zero handle marks an object with no native side: there is no cleanable,
        // UniffiCleanAction skips zero, and uniffiCloneHandle throws for it.
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Counts the object's own reference plus every call in progress; reaching 0 is the one point
    // where the native object is freed.
    private val callCounter = AtomicLong(1)

    // Reflects only whether destroy has run; calls still in flight can keep the native object
    // alive after this turns true.
    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    // For example, if one call is in flight the counter is 2; destroy sets the flag and lowers it
    // to 1, and the call's finally block then lowers it to 0 and runs the cleaner.
    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Runs UniffiCleanAction now instead of waiting for the cleaner, so the native
                // free happens once no call is using the handle.
                this.cleanable?.clean()
            }
        }
    }

    // Makes the class usable in use blocks; repeated close calls are harmless because destroy acts
    // only on its first call.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Once the counter has been seen at 0 it is never raised again, so a destroyed object throws
    // IllegalStateException instead of passing on a freed handle.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a cloned handle, not the stored one, which is only ever passed to the
            // clone and free functions. On a NoHandle object this line throws InternalException,
            // and the finally block still brings the counter back from 2 to 1.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reaching 0 here means destroy ran while this call was active, so the last call
                // out frees the native object.
                this.cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Zero is the handle set by the NoHandle constructor, so there is nothing to free.
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall<Unit>() { status ->
                UniffiLib.uniffi_ralteno_core_fn_free_core(handle, status)
            }
        }
    }

    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        // Each call asks the native side for a new handle to the same object and passes that
        // handle on to the method being called.
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_ralteno_core_fn_clone_core(handle, status)
        }
    }

    
    // Errors reported through the status go through CoreException, while methods that use plain
    // uniffiRustCall pass no error type.
    override fun `account`(`id`: kotlin.UInt): Account {
            return FfiConverterTypeAccount.lift(
        callWithHandle {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_account(it, FfiConverterUInt.lower(`id`),_status)
}
        }
    )
    }
    
    override fun `accounts`(): List<AccountInfo> {
            return FfiConverterSequenceTypeAccountInfo.lift(
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_accounts(it, _status)
}
        }
    )
    }
    
    // The counter guards only the call that creates the future and is lowered as soon as it
    // returns; polling and completion run afterwards, outside callWithHandle. The u32 poll,
    // complete and free functions match the UInt id that is lifted from the result.
    override suspend fun `addAccount`(`mnemonic`: kotlin.String, `node`: kotlin.String?): kotlin.UInt {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_ralteno_core_fn_method_core_add_account(
                it,
                FfiConverterString.lower(`mnemonic`),
                FfiConverterOptionalString.lower(`node`),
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
    
    override fun `addressForMnemonic`(`mnemonic`: kotlin.String): kotlin.String {
            return FfiConverterString.lift(
        callWithHandle {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_address_for_mnemonic(it, FfiConverterString.lower(`mnemonic`),_status)
}
        }
    )
    }
    
    override fun `generateMnemonic`(): kotlin.String {
            return FfiConverterString.lift(
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_generate_mnemonic(it, _status)
}
        }
    )
    }
    
    override fun `maxAttachmentSize`(): kotlin.ULong {
            return FfiConverterULong.lift(
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_max_attachment_size(it, _status)
}
        }
    )
    }
    
    // The result comes back as a rust_buffer and is lifted into a list of strings.
    override suspend fun `nodes`(): List<kotlin.String> {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_ralteno_core_fn_method_core_nodes(
                it,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterSequenceString.lift(it) },
        // Error FFI converter
        CoreException.ErrorHandler,
    )
    }
    
    // Returns nothing, so only an error from the native side tells the caller that the id was not
    // removed.
    override fun `removeAccount`(`id`: kotlin.UInt) {
            callWithHandle {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_remove_account(it, FfiConverterUInt.lower(`id`),_status)
}
        }
    }
    
    override fun `selectAccount`(`id`: kotlin.UInt) {
            callWithHandle {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_select_account(it, FfiConverterUInt.lower(`id`),_status)
}
        }
    }
    
    // Lifted through the optional converter, so the caller has to handle a null result.
    override fun `selectedAccount`(): kotlin.UInt? {
            return FfiConverterOptionalUInt.lift(
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_selected_account(it, _status)
}
        }
    )
    }
    
    // This method and the other proxy mutators all return the resulting ProxySettings, so callers
    // need no separate proxySettings call afterwards.
    override fun `addProxy`(`link`: kotlin.String): ProxySettings {
            return FfiConverterTypeProxySettings.lift(
        callWithHandle {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_add_proxy(it, FfiConverterString.lower(`link`),_status)
}
        }
    )
    }
    
    override fun `parseProxy`(`link`: kotlin.String): ProxyInfo {
            return FfiConverterTypeProxyInfo.lift(
        callWithHandle {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_parse_proxy(it, FfiConverterString.lower(`link`),_status)
}
        }
    )
    }
    
    override fun `proxySettings`(): ProxySettings {
            return FfiConverterTypeProxySettings.lift(
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_proxy_settings(it, _status)
}
        }
    )
    }
    
    override fun `removeProxy`(`url`: kotlin.String): ProxySettings {
            return FfiConverterTypeProxySettings.lift(
        callWithHandle {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_remove_proxy(it, FfiConverterString.lower(`url`),_status)
}
        }
    )
    }
    
    override fun `selectProxy`(`url`: kotlin.String): ProxySettings {
            return FfiConverterTypeProxySettings.lift(
        callWithHandle {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_select_proxy(it, FfiConverterString.lower(`url`),_status)
}
        }
    )
    }
    
    override fun `setProxyEnabled`(`enabled`: kotlin.Boolean): ProxySettings {
            return FfiConverterTypeProxySettings.lift(
        callWithHandle {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_set_proxy_enabled(it, FfiConverterBoolean.lower(`enabled`),_status)
}
        }
    )
    }
    
    override fun `backupProtection`(`path`: kotlin.String): BackupProtection {
            return FfiConverterTypeBackupProtection.lift(
        callWithHandle {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_backup_protection(it, FfiConverterString.lower(`path`),_status)
}
        }
    )
    }
    
    // Unlike the other suspending methods, this one passes UniffiNullRustCallStatusErrorHandler
    // instead of CoreException.ErrorHandler as its error handler.
    override suspend fun `fetchAll`(): FetchResult {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_ralteno_core_fn_method_core_fetch_all(
                it,
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeFetchResult.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }
    
    // The secret is lowered as a plain String alongside the path, and the UInt result is lifted
    // the same way as in addAccount.
    override suspend fun `importBackup`(`path`: kotlin.String, `secret`: kotlin.String): kotlin.UInt {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_ralteno_core_fn_method_core_import_backup(
                it,
                FfiConverterString.lower(`path`),
                FfiConverterString.lower(`secret`),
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
    
    override fun `moveAccountToTop`(`id`: kotlin.UInt) {
            callWithHandle {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_move_account_to_top(it, FfiConverterUInt.lower(`id`),_status)
}
        }
    }
    
    // Synchronous and without an error type, so this call maps no CoreException.
    override fun `walletTokens`(): List<Token> {
            return FfiConverterSequenceTypeToken.lift(
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_core_wallet_tokens(it, _status)
}
        }
    )
    }
    
    
    // Declared empty so that companion extensions can be attached to Core elsewhere.
    companion object
    
}
