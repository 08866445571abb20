package uniffi.ralteno_core

import java.util.concurrent.atomic.AtomicLong

/**
 * A Ralteno account: identity + DC core instance + contacts.
 */
public open class Account: Disposable, AutoCloseable, AccountInterface
{

    constructor(handle: Long) {
        this.handle = handle
        // Registering with the cleaner frees the Rust object after garbage collection if close()
        // is never called. The action holds only the handle, so it does not keep this object
        // reachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Only used for tests. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    @Deprecated("primary constructor not intended for direct use.", level = DeprecationLevel.WARNING)
    constructor(withNoPointer: NoPointer) {
        // With a null cleanable, the clean() calls are skipped, so closing a test instance never
        // reaches Rust. Any method call still sends handle 0 across the FFI.
        this.handle = 0L
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = kotlinx.atomicfu.atomic(false)
    // Starts at 1 to stand for the object's own reference, which destroy() gives back. Each
    // in-flight call adds 1 while it runs, so the Rust object is freed only when both close() has
    // run and the last call has returned.
    private val callCounter = AtomicLong(1L)

    private fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // destroy() already accepts only its first call through compareAndSet; later close() calls do
    // nothing.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // A count of 0 means the reference from destroy() and every call's reference are all
            // gone, and clean() has already run; using the handle now would touch freed memory.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Guards the c + 1 below; past this point the counter would wrap to a negative value
            // and the zero checks would no longer hold.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a fresh handle from clone_account rather than the stored one, so each
            // FFI call works on its own clone while the stored handle stays owned by this object.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Runs either from clean() on the thread that dropped the count to 0, or later from
            // the cleaner's own thread.
            uniffiRustCall { status ->
                UniffiLib.uniffi_ralteno_core_fn_free_account(handle, status)
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        return uniffiRustCall { status ->
            UniffiLib.uniffi_ralteno_core_fn_clone_account(handle, status)
        }
    }

    /**
     * List the account's chats, optionally filtered to a search query.
     */
    override fun `chats`(`query`: kotlin.String?): List<ChatSummary> =
        callWithPointer {
    // A null query is lowered as an absent optional rather than as an empty string.
    FfiConverterSequenceTypeChatSummary.lift(uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_chats(
        it, FfiConverterOptionalString.lower(`query`),_status)
}
    )
    }
    

    /**
     * Hard-delete a chat: wipe it from the core store (and from peer devices). On-disk media
     * stays. The caller clears its timeline cache entry.
     */
    @Throws(CoreException::class) override fun `clearChat`(`chatId`: kotlin.UInt) =
        callWithPointer {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_clear_chat(
        it, FfiConverterUInt.lower(`chatId`),_status)
}
        // Discards the FFI call's result so that the method returns Unit, as the interface
        // declares.
        Unit
    }
    

    /**
     * A known contact by core contact id.
     */
    @Throws(CoreException::class) override fun `contact`(`contactId`: kotlin.UInt): Contact =
        callWithPointer {
    FfiConverterTypeContact.lift(uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_contact(
        it, FfiConverterUInt.lower(`contactId`),_status)
}
    )
    }
    

    /**
     * The account's current contacts.
     */
    override fun `contacts`(): List<Contact> =
        callWithPointer {
    FfiConverterSequenceTypeContact.lift(uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_contacts(
        it, _status)
}
    )
    }
    

    /**
     * Create a chat for `account` named `name` and return its chat id.
     */
    @Throws(CoreException::class) override fun `createChat`(`account`: kotlin.String, `name`: kotlin.String): kotlin.UInt =
        callWithPointer {
    FfiConverterUInt.lift(uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_create_chat(
        it, FfiConverterString.lower(`account`),FfiConverterString.lower(`name`),_status)
}
    )
    }
    

    /**
     * Hard-delete a chat from the core store.
     */
    @Throws(CoreException::class) override fun `deleteChat`(`chatId`: kotlin.UInt) =
        callWithPointer {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_delete_chat(
        it, FfiConverterUInt.lower(`chatId`),_status)
}
        Unit
    }
    

    /**
     * Hard-delete a local contact.
     */
    @Throws(CoreException::class) override fun `deleteContact`(`contactId`: kotlin.UInt) =
        callWithPointer {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_delete_contact(
        it, FfiConverterUInt.lower(`contactId`),_status)
}
        Unit
    }
    

    /**
     * Encryption/transport description for the chat's info screen (e.g.
     * "Chat protected by DC Rust E2E encryption.").
     */
    @Throws(CoreException::class) override fun `encryptionInfo`(`chatId`: kotlin.UInt): kotlin.String =
        callWithPointer {
    FfiConverterString.lift(uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_encryption_info(
        it, FfiConverterUInt.lower(`chatId`),_status)
}
    )
    }
    

    /**
     * Mark all messages as read across the account. `archived` reaches archived chats too.
     */
    override fun `markAllRead`(`archived`: kotlin.Boolean) =
        callWithPointer {
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_mark_all_read(
        it, FfiConverterBoolean.lower(`archived`),_status)
}
        Unit
    }
    

    /**
     * Mute a chat until `until`.
     */
    @Throws(CoreException::class) override fun `mute`(`chatId`: kotlin.UInt, `until`: kotlin.Long?) =
        callWithPointer {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_mute(
        it, FfiConverterUInt.lower(`chatId`),FfiConverterOptionalLong.lower(`until`),_status)
}
        Unit
    }
    

    /**
     * The "Saved Messages" self-chat id. Idempotent —
     * returns the existing self-chat, or creates it.
     */
    @Throws(CoreException::class) override fun `savedMessagesChat`(): kotlin.UInt =
        callWithPointer {
    FfiConverterUInt.lift(uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_saved_messages_chat(
        it, _status)
}
    )
    }
    

    /**
     * Move a chat into/out of the Archived group.
     */
    @Throws(CoreException::class) override fun `setArchived`(`chatId`: kotlin.UInt, `archived`: kotlin.Boolean) =
        callWithPointer {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_set_archived(
        it, FfiConverterUInt.lower(`chatId`),FfiConverterBoolean.lower(`archived`),_status)
}
        Unit
    }
    

    /**
     * Set the profile bio.
     */
    @Throws(CoreException::class)
    override suspend fun `setBio`(`bio`: kotlin.String) {
        // The counter covers only the call that creates the future. It is released as soon as
        // set_bio returns, before the future is polled or completed.
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.uniffi_ralteno_core_fn_method_account_set_bio(
        it, FfiConverterString.lower(`bio`))
}
    ,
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
     * The active backend's name.
     */
    @Throws(InternalException::class) override fun `backendName`(): kotlin.String =
        callWithPointer {
    FfiConverterString.lift(uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_backend_name(
        it, _status)
}
    )
    }
    

    /**
     * Remove a recovery token file from disk.
     */
    @Throws(CoreException::class) override fun `deleteRecoveryToken`(`path`: kotlin.String) =
        callWithPointer {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_delete_recovery_token(
        it, FfiConverterString.lower(`path`),_status)
}
        Unit
    }
    

    /**
     * Whether the DC backend is currently reachable (`false` after a teardown).
     */
    override fun `isBackendAlive`(): kotlin.Boolean =
        callWithPointer {
    // This call uses no error handler, so no typed exception is declared for it.
    FfiConverterBoolean.lift(uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_is_backend_alive(
        it, _status)
}
    )
    }
    

    /**
     * The user's account name, once they've chosen one.
     */
    @Deprecated("retained over the FFI boundary only; the account name is no longer chosen or imparted (the chat-name scheme ac-08e4 replaced it, in core 1.9.0). Hosts read `AccountInfo::display_name` instead. Scheduled for removal.")
    @Throws(InternalException::class) override fun `name`(): kotlin.String? =
        callWithPointer {
    FfiConverterOptionalString.lift(uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_name(
        it, _status)
}
    )
    }
    

    /**
     * Tear down the backend (transport + jobs) without racing a live FFI call.
     * A no-op for backends with no destroyable runtime.
     */
    override fun `shutdown`() =
        callWithPointer {
    // Taking a counted reference first keeps the handle alive, so teardown cannot race another
    // caller freeing the object.
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_shutdown(
        it, _status)
}
        Unit
    }
    

    /**
     * Stage a fresh recovery token and return its 16-byte hex id. See [`CoreError::Staging`].
     */
    @Throws(CoreException::class) override fun `stageRecoveryToken`(): kotlin.String =
        callWithPointer {
    FfiConverterString.lift(uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_stage_recovery_token(
        it, _status)
}
    )
    }
    

    companion object
    
}
