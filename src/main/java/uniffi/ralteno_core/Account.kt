/*
 * Wraps a native Rust account object, reached through a Long handle, and exposes its chat,
 * contact, group, message, wallet, dapp, shop and settings operations as Kotlin calls. Every
 * operation first raises callCounter so the native object cannot be freed mid-call, then takes a
 * fresh handle from uniffiCloneHandle, lowers arguments through FfiConverter objects, calls a
 * UniffiLib function and lifts the result into Kotlin types. Blocking methods check a
 * UniffiRustCallStatus and map failures through CoreException.ErrorHandler or the null handler.
 * Suspend methods hold the counter only while the Rust future is created, then pass it to
 * uniffiRustCallAsync with matching poll, complete and free functions. destroy or close drops the
 * initial count, and whichever release brings the counter to zero runs the cleaner action that
 * frees the Rust object.
 */
package uniffi.ralteno_core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * An account backed by a Rust object, freed once destroyed and no call is running.
 */
open class Account: Disposable, AutoCloseable, AccountInterface {

    /**
     * Builds a live account around a handle from the Rust side; the UniffiWithHandle argument only
     * selects this overload. The stored handle is never passed to Rust methods directly, and the
     * clean action registered here frees it.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The handle must be assigned before registering, because the action copies the Long value
        // and holds no reference to this Account.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A zero handle marks a fake object. With cleanable null, every `cleanable?.clean()` below
        // does nothing, and uniffiCloneHandle rejects any real call with InternalException.
        this.handle = 0
        this.cleanable = null
    }

    /**
     * Stays fixed for the object's lifetime; methods hand Rust a clone from uniffiCloneHandle
     * instead of this value.
     */
    protected val handle: Long
    /**
     * Null only for NoHandle objects; for real objects calling clean() runs UniffiCleanAction once
     * the counter reaches zero.
     */
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * The starting value of 1 is the object's own reference, which destroy gives up. Each call
     * adds one while it runs. For example: idle gives 1, a call in flight gives 2, destroy during
     * that call gives 1, and the call's final decrement gives 0 and frees the object.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    /**
     * True as soon as destroy has run, even while in-flight calls still keep the Rust object
     * alive; it does not report whether the free has happened yet.
     */
    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    /**
     * Idempotent: the compare-and-set lets only the first caller drop the initial count, so a
     * second destroy cannot push the counter below the number of live calls.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Frees right away only when no call holds the counter; otherwise the last
                // finishing call's decrement runs clean() instead.
                cleanable?.clean()
            }
        }
    }

    /**
     * Lets the account be used with `use { }`; repeated closes are harmless because destroy guards
     * itself with its own compare-and-set.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Shared wrapper for many methods: it reserves a call slot, runs block with a freshly cloned
     * handle, and always releases the slot afterwards. Because it is inline, the block's result
     * type becomes the method's return type, and suspend callers can build a Rust future inside
     * it.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy has already released the last reference and no call may start.
            // The overflow guard below refuses to increment rather than wrap past Long.MAX_VALUE
            // to a negative count.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // Cloning sits inside the try, so if uniffiCloneHandle or the block throws (for
            // example InternalException on a NoHandle object), the finally still gives back the
            // slot.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // When destroy ran during this call, this decrement is the one that reaches zero
                // and triggers the free.
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs at most the free, and only for real handles; failures in the free go through
         * UniffiNullRustCallStatusErrorHandler, so no CoreException escapes from the clean action.
         */
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { status ->
                UniffiLib.uniffi_ralteno_core_fn_free_account(handle, status)
            }
        }
    }

    /**
     * Asks Rust for a new handle to the same account and returns it for a single FFI call. It does
     * not touch callCounter, so callers must already hold a slot or the stored handle could be
     * freed during the clone.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_ralteno_core_fn_clone_account(handle, status)
        }
    }

    /**
     * Connectivity snapshot.
     */
    override fun `connectivity`(): Connectivity {
            // Blocking read with no typed error; lifting into Connectivity happens after
            // callWithHandle has returned, so the slot is released before conversion starts.
            return FfiConverterTypeConnectivity.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_connectivity(
        it, _status)
}
    }
    )
    }
        

    /**
     * Account info.
     */
    override fun `info`(): AccountInfo {
            // Same path as connectivity, lifting the returned buffer into an AccountInfo once the
            // call slot has been released.
            return FfiConverterTypeAccountInfo.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_info(
        it, _status)
}
    }
    )
    }
        

    /**
     * Set this account's own display name and optional avatar.
     */
    @Throws(CoreException::class)
    override suspend fun `setProfile`(`name`: String, `avatarPath`: String?) {
        // Only creation of the Rust future runs under callWithHandle; the slot is released before
        // the future is awaited. A null avatarPath is lowered as an absent optional string, the
        // void poll, complete and free functions drive the future, the lift yields Unit, and
        // failures arrive as CoreException.
        return uniffiRustCallAsync(
    callWithHandle { uniffiHandle ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_set_profile(
                        uniffiHandle,
                        FfiConverterString.lower(`name`),
                FfiConverterOptionalString.lower(`avatarPath`),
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
     * Lifecycle controls.
     */
    override fun `start`() =
        callWithHandle {
    // Expression-bodied, so the return type is whatever the uniffiRustCall block yields; any
    // failure goes through the plain call path with no typed error mapping.
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_start(
        it, _status)
}
    }
        

    override fun `stop`() =
        callWithHandle {
    // Mirror of start, calling the stop entry point with no arguments besides the cloned handle.
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_stop(
        it, _status)
}
    }
        

    /**
     * Accept a chat by id.
     */
    @Throws(CoreException::class)
    override fun `acceptChat`(`chatId`: UInt) =
        callWithHandle {
    // The UInt chat id is lowered to its FFI form; a failed status is turned into a CoreException
    // through CoreException.ErrorHandler, which @Throws declares for Java callers.
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_accept_chat(
        it, 
        FfiConverterUInt.lower(`chatId`),
         _status)
}
    }
    

    /**
     * Archived chats.
     */
    override fun `archivedChats`(): List<ChatSummary> {
            // Lifts a sequence buffer into a List of ChatSummary after the slot is released; the
            // list may be empty, and this call maps no typed error.
            return FfiConverterSequenceTypeChatSummary.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_archived_chats(
        it, _status)
}
    }
    )
    }
        

    /**
     * Block a contact.
     */
    @Throws(CoreException::class)
    override fun `blockContact`(`contactId`: UInt) =
        callWithHandle {
    // Same shape as acceptChat, lowering the contact id and raising CoreException on a failed
    // status.
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_block_contact(
        it, 
        FfiConverterUInt.lower(`contactId`),
         _status)
}
    }
        

    /**
     * Blocked contacts.
     */
    override fun `blockedContacts`(): List<Contact> {
            // Lifts the returned sequence into Contact values; an empty buffer becomes an empty
            // list.
            return FfiConverterSequenceTypeContact.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_blocked_contacts(
        it, _status)
}
    }
    )
    }
        

    /**
     * The chat id for a contact.
     */
    @Throws(CoreException::class)
    override fun `chatForContact`(`contactId`: UInt): UInt {
            // Two conversions surround the call: the contact id is lowered on the way in and the
            // UInt chat id is lifted on the way out; a failed status throws CoreException before
            // any lift runs.
            return FfiConverterUInt.lift(
    callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_chat_for_contact(
        it, 
        FfiConverterUInt.lower(`contactId`),
         _status)
}
    }
    )
    }
        

    /**
     * A chat by id.
     */
    @Throws(CoreException::class)
    override fun `chat`(`chatId`: UInt): Chat {
            // Looks up one chat; an id that Rust rejects surfaces as CoreException, otherwise the
            // buffer is lifted into a Chat.
            return FfiConverterTypeChat.lift(
    callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_chat(
        it, 
        FfiConverterUInt.lower(`chatId`),
         _status)
}
    }
    )
    }
        

    /**
     * List the account's chats, optionally filtered to a search query.
     */
    override fun `chats`(`query`: kotlin.String?): List<ChatSummary> =
        callWithHandle {
    // Unlike archivedChats, the lift runs inside callWithHandle, so the slot is held while the
    // list is built. A null query is lowered as an absent option, meaning no filter.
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
        callWithHandle {
    // The CoreException type itself is passed as the error argument here; the trailing Unit fixes
    // this method's return type regardless of what the call returns.
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_clear_chat(
        it, FfiConverterUInt.lower(`chatId`),_status)
}
        Unit
    }
    

    /**
     * A known contact by core contact id.
     */
    @Throws(CoreException::class) override fun `contact`(`contactId`: kotlin.UInt): Contact =
        callWithHandle {
    // Lift runs inside the call slot; a failed status prevents the lift and surfaces through the
    // CoreException argument.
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
        callWithHandle {
    // Same pattern as chats without a query: the sequence is lifted into Contact values while the
    // slot is still held.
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
        callWithHandle {
    // Both strings are lowered in parameter order, account first and then name; the returned id is
    // lifted from its FFI form into UInt.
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
        callWithHandle {
    // Hard delete by id; Unit below makes the method return Unit whatever the status call yields.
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
        callWithHandle {
    // Same shape as deleteChat, lowering a contact id instead of a chat id.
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
        callWithHandle {
    // Returns descriptive text lifted from the returned buffer; the chat id must be one that Rust
    // accepts, or the error path throws.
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
        callWithHandle {
    // The Boolean is lowered through FfiConverterBoolean; errors go through the null handler, so
    // this call declares no CoreException.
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
        callWithHandle {
    // A null until is lowered as an absent optional Long; what an absent value means is decided on
    // the Rust side.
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
        callWithHandle {
    // Takes no arguments besides the cloned handle and lifts the returned id; the doc comment's
    // idempotence comes from the Rust side, and this code just returns whatever id it receives.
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
        callWithHandle {
    // Two lowered arguments, the id and the flag, go in the order the Rust function expects; Unit
    // is returned explicitly.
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
        // Same async pattern as setProfile with a single lowered string; the slot covers only
        // creation of the future.
        return uniffiRustCallAsync(
        callWithHandle {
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
    @Throws(InternalException::class) fun `backendName`(): kotlin.String =
        callWithHandle {
    // Not part of AccountInterface, so only code holding an Account sees it. Errors pass through
    // the null handler, and the returned buffer is lifted into a String while the slot is held.
    FfiConverterString.lift(uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_backend_name(
        it, _status)
}
    )
    }
    

    /**
     * Remove a recovery token file from disk.
     */
    @Throws(CoreException::class) fun `deleteRecoveryToken`(`path`: kotlin.String) =
        callWithHandle {
    // Also class-only; the path string is lowered and passed to Rust, and Kotlin does no file work
    // itself.
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_delete_recovery_token(
        it, FfiConverterString.lower(`path`),_status)
}
        Unit
    }
    

    /**
     * Whether the DC backend is currently reachable (`false` after a teardown).
     */
    fun `isBackendAlive`(): kotlin.Boolean =
        callWithHandle {
    // Uses the plain uniffiRustCall path and lifts the Rust boolean into a Kotlin Boolean inside
    // the slot.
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
    @Throws(InternalException::class) fun `name`(): kotlin.String? =
        callWithHandle {
    // Lifts an optional string, so a missing name comes back as null rather than an empty string.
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
    fun `shutdown`() =
        callWithHandle {
    // Holding the call slot means destroy cannot free the handle while the teardown runs; Unit is
    // returned explicitly.
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_shutdown(
        it, _status)
}
        Unit
    }
    

    /**
     * Stage a fresh recovery token and return its 16-byte hex id. See [`CoreError::Staging`].
     */
    @Throws(CoreException::class) fun `stageRecoveryToken`(): kotlin.String =
        callWithHandle {
    // Lifts the returned buffer into a String; failures surface as CoreException.
    FfiConverterString.lift(uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_stage_recovery_token(
        it, _status)
}
    )
    }
    


    /**
     * Inlines the callWithHandle protocol instead of calling it: reserve a slot with
     * compare-and-set, clone the handle, call Rust, check the status, release the slot. A counter
     * at Long.MAX_VALUE breaks out of the loop without incrementing and ends at the overflow throw
     * after it.
     */
    @Throws(CoreException::class)
    override fun `setContactName`(`contactId`: kotlin.UInt, `name`: kotlin.String)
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
                // A failed compare-and-set means another thread changed the counter between get
                // and set, so the loop reads the new value and tries again instead of overwriting
                // it.
                if (this.callCounter.compareAndSet(count, count + 1L)) {
                    try {
                        val handle = uniffiCloneHandle()
                        // The status is filled by the Rust call and checked right after, still
                        // inside the try, so a failure throws before the slot is released, and the
                        // finally still runs.
                        val _status = UniffiRustCallStatus()
                        UniffiLib.uniffi_ralteno_core_fn_method_account_set_contact_name(handle, FfiConverterUInt.lower(`contactId`), FfiConverterString.lower(`name`),  _status)
                        uniffiCheckCallStatus(CoreException.ErrorHandler, _status)
                    } finally {
                        if (this.callCounter.decrementAndGet() == 0L) {
                            cleanable?.clean()
                        }
                    }
                    // Leaves after exactly one increment and one decrement; the loop only repeats
                    // when the compare-and-set lost a race.
                    return
                }
            }
            // Reached only through the Long.MAX_VALUE break, so the counter was never raised and
            // nothing needs releasing.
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
    
    /**
     * Same inlined protocol with a UInt id and a Boolean flag; a failed status raises
     * CoreException from inside the try.
     */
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
     * The try is used as an expression: the raw buffer leaves the try, the finally releases the
     * slot, and only then is the buffer lifted into ChatSummary values, so conversion never holds
     * the counter.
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
    
    /**
     * Inverse of blockContact, written with the inlined loop; the status is checked against
     * CoreException.ErrorHandler before the slot is released.
     */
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
    
    /**
     * Inverse of mute; it takes only the chat id, with the same inlined acquire, call, check and
     * release steps.
     */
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
    
    /**
     * Both origin and raw are lowered as strings. Errors go through the null handler, and the
     * buffer is lifted into a DappMessage only after the slot is released.
     */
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
                    return FfiConverterTypeDappMessage.lift(value)
                }
            }
            throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
        }
    
    /**
     * The slot is held only while the Rust future is being created; after the finally releases it,
     * uniffiRustCallAsync awaits that future through the rust_buffer functions, which do not touch
     * callCounter.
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
                val future = try {
                    val thisPtr = uniffiCloneHandle()
                    UniffiLib.uniffi_ralteno_core_fn_method_account_dapp_check_tx(
                        thisPtr,
                        FfiConverterULong.lower(`chainId`),FfiConverterString.lower(`origin`),FfiConverterString.lower(`txJson`)
                        )
                } finally {
                    if (this.callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                // The rust_buffer poll, complete and free functions match a future that yields a
                // buffer, which the lift turns into a DappTx; failures are mapped by
                // CoreException.ErrorHandler.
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
     * Same async pattern as dappCheckTx with four lowered arguments; the completed buffer is
     * lifted into a String.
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
     * Despite sitting among the dapp suspend methods, this one blocks: it calls Rust directly,
     * checks the status against CoreException.ErrorHandler, and lifts the returned buffer into a
     * String after release.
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
     * Async like dappRpc, lowering the chain id and three strings in parameter order; the
     * completed buffer is lifted into a String.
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
                    if (this.callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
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
     * The value is declared before the try and assigned inside it; if the Rust call or status
     * check throws, control never reaches the return, so it is never read unassigned.
     */
    @Throws(CoreException::class)
    override fun `dappSignTypedData`(`chainId`: kotlin.ULong, `json`: kotlin.String, `version`: kotlin.UInt): kotlin.String {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                val value: RustBuffer.ByValue
                try {
                    val handle = uniffiCloneHandle()
                    val status = UniffiRustCallStatus()
                    value = UniffiLib.uniffi_ralteno_core_fn_method_account_dapp_sign_typed_data(
                        handle,
                        FfiConverterULong.lower(`chainId`),
                        FfiConverterString.lower(`json`),
                        FfiConverterUInt.lower(`version`),
                        status)
                    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return FfiConverterString.lift(value)
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * Same shape as dappSignTypedData, but the buffer is lifted into a DappTypedData instead of a
     * String.
     */
    @Throws(CoreException::class)
    override fun `dappTypedData`(`chainId`: kotlin.ULong, `json`: kotlin.String, `version`: kotlin.UInt): DappTypedData {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                val value: RustBuffer.ByValue
                try {
                    val handle = uniffiCloneHandle()
                    val status = UniffiRustCallStatus()
                    value = UniffiLib.uniffi_ralteno_core_fn_method_account_dapp_typed_data(
                        handle,
                        FfiConverterULong.lower(`chainId`),
                        FfiConverterString.lower(`json`),
                        FfiConverterUInt.lower(`version`),
                        status)
                    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return FfiConverterTypeDappTypedData.lift(value)
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * A void blocking call: the message id is lowered and a failed status raises CoreException
     * before the finally releases the slot.
     */
    @Throws(CoreException::class)
    override fun `download`(`msgId`: kotlin.UInt) {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                try {
                    val handle = uniffiCloneHandle()
                    val status = UniffiRustCallStatus()
                    UniffiLib.uniffi_ralteno_core_fn_method_account_download(
                        handle,
                        FfiConverterUInt.lower(`msgId`),
                        status)
                    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * The raw result arrives as a Long and FfiConverterULong lifts it into ULong after the slot is
     * released; errors go through the null handler.
     */
    override fun `maxAttachmentSize`(): kotlin.ULong {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                val value: Long
                try {
                    val handle = uniffiCloneHandle()
                    val status = UniffiRustCallStatus()
                    value = UniffiLib.uniffi_ralteno_core_fn_method_account_max_attachment_size(
                        handle,
                        status)
                    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return FfiConverterULong.lift(value)
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * No arguments; the returned buffer is lifted into a String after release, and no typed error
     * is mapped.
     */
    override fun `relayFilesBackend`(): kotlin.String {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                val value: RustBuffer.ByValue
                try {
                    val handle = uniffiCloneHandle()
                    val status = UniffiRustCallStatus()
                    value = UniffiLib.uniffi_ralteno_core_fn_method_account_relay_files_backend(
                        handle,
                        status)
                    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return FfiConverterString.lift(value)
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * Setter paired with relayFilesBackend; the string is lowered and a rejected value comes back
     * as CoreException.
     */
    @Throws(CoreException::class)
    override fun `setRelayFilesBackend`(`url`: kotlin.String) {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                try {
                    val handle = uniffiCloneHandle()
                    val status = UniffiRustCallStatus()
                    UniffiLib.uniffi_ralteno_core_fn_method_account_set_relay_files_backend(
                        handle,
                        FfiConverterString.lower(`url`),
                        status)
                    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * The id list is lowered as one sequence through FfiConverterSequenceUInt; an empty list is
     * still passed on, and the void future is awaited after the slot is released.
     */
    @Throws(CoreException::class)
    override suspend fun `addGroupMembers`(`chatId`: kotlin.UInt, `contactIds`: List<kotlin.UInt>) {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                val future: Long
                try {
                    val handle = uniffiCloneHandle()
                    future = UniffiLib.uniffi_ralteno_core_fn_method_account_add_group_members(
                        handle,
                        FfiConverterUInt.lower(`chatId`),FfiConverterSequenceUInt.lower(`contactIds`)
                    )
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return uniffiRustCallAsync(
                    future,
                    { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_void(future, callback, continuation) },
                    { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_void(future, continuation) },
                    { future -> UniffiLib.ffi_ralteno_core_rust_future_free_void(future) },
                    // lift function
                    { Unit },
                    // Error FFI converter
                    CoreException.ErrorHandler,
                )
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * A null avatarPath is lowered as an absent option, and members is lowered as a sequence; the
     * u32 future functions match the UInt chat id lifted at completion.
     */
    @Throws(CoreException::class)
    override suspend fun `createGroup`(`name`: kotlin.String, `avatarPath`: kotlin.String?, `members`: List<kotlin.UInt>): kotlin.UInt {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                val future: Long
                try {
                    val handle = uniffiCloneHandle()
                    future = UniffiLib.uniffi_ralteno_core_fn_method_account_create_group(
                        handle,
                        FfiConverterString.lower(`name`),FfiConverterOptionalString.lower(`avatarPath`),FfiConverterSequenceUInt.lower(`members`)
                    )
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return uniffiRustCallAsync(
                    future,
                    { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_u32(future, callback, continuation) },
                    { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_u32(future, continuation) },
                    { future -> UniffiLib.ffi_ralteno_core_rust_future_free_u32(future) },
                    // lift function
                    { FfiConverterUInt.lift(it) },
                    // Error FFI converter
                    CoreException.ErrorHandler,
                )
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * Blocking lookup; the buffer is lifted into a GroupInfo after release, and a failed status
     * throws CoreException first.
     */
    @Throws(CoreException::class)
    override fun `groupInfo`(`chatId`: kotlin.UInt): GroupInfo {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                val value: RustBuffer.ByValue
                try {
                    val handle = uniffiCloneHandle()
                    val status = UniffiRustCallStatus()
                    value = UniffiLib.uniffi_ralteno_core_fn_method_account_group_info(
                        handle,
                        FfiConverterUInt.lower(`chatId`),
                        status)
                    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return FfiConverterTypeGroupInfo.lift(value)
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * Blocking call that lifts the returned buffer into a String; an id that Rust rejects surfaces
     * as CoreException.
     */
    @Throws(CoreException::class)
    override fun `groupInviteLink`(`chatId`: kotlin.UInt): kotlin.String {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                val value: RustBuffer.ByValue
                try {
                    val handle = uniffiCloneHandle()
                    val status = UniffiRustCallStatus()
                    value = UniffiLib.uniffi_ralteno_core_fn_method_account_group_invite_link(
                        handle,
                        FfiConverterUInt.lower(`chatId`),
                        status)
                    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return FfiConverterString.lift(value)
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * Async void call with only the chat id; leaving is awaited through the void future functions
     * after the slot is released.
     */
    @Throws(CoreException::class)
    override suspend fun `leaveGroup`(`chatId`: kotlin.UInt) {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                val future: Long
                try {
                    val handle = uniffiCloneHandle()
                    future = UniffiLib.uniffi_ralteno_core_fn_method_account_leave_group(
                        handle,
                        FfiConverterUInt.lower(`chatId`)
                    )
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return uniffiRustCallAsync(
                    future,
                    { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_void(future, callback, continuation) },
                    { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_void(future, continuation) },
                    { future -> UniffiLib.ffi_ralteno_core_rust_future_free_void(future) },
                    // lift function
                    { Unit },
                    // Error FFI converter
                    CoreException.ErrorHandler,
                )
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }


    /**
     * A different loop shape: it throws on overflow inside the loop, breaks once the
     * compare-and-set succeeds, and does the call after the loop. Acquire, call, check and release
     * keep the same order, and lifting the Delivery list happens after release.
     */
    override fun messageDeliveries(msgId: UInt): List<Delivery> {
        // Take a call reference so the handle can't be freed during the call; 0 means destroyed.
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(count, count + 1L)) break
        }
        val value = try {
            val handle = uniffiCloneHandle()
            val status = UniffiRustCallStatus()
            val result = UniffiLib.uniffi_ralteno_core_fn_method_account_message_deliveries(
                handle, FfiConverterUInt.lower(msgId), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            result
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return FfiConverterSequenceTypeDelivery.lift(value)
    }

    /**
     * Uses the break-then-call shape for an async method: the cloned handle and both lowered ids
     * create the future inside the try, the finally releases the slot, and the void future is
     * awaited afterwards.
     */
    @Throws(CoreException::class)
    override suspend fun removeGroupMember(chatId: UInt, contactId: UInt) {
        // Take a call reference so the handle can't be freed during the call; 0 means destroyed.
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(count, count + 1L)) break
        }
        val rustFuture = try {
            UniffiLib.uniffi_ralteno_core_fn_method_account_remove_group_member(
                uniffiCloneHandle(), FfiConverterUInt.lower(chatId), FfiConverterUInt.lower(contactId))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation ->
                UniffiLib.ffi_ralteno_core_rust_future_poll_void(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ralteno_core_rust_future_free_void(future) },
            { Unit },
            CoreException.ErrorHandler,
        )
    }

    /**
     * Blocking void call using the break-then-call shape; the status is checked against
     * CoreException.ErrorHandler inside the try.
     */
    @Throws(CoreException::class)
    override fun resetGroupInvite(chatId: UInt) {
        // Take a call reference so the handle can't be freed during the call; 0 means destroyed.
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(count, count + 1L)) break
        }
        try {
            val handle = uniffiCloneHandle()
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_ralteno_core_fn_method_account_reset_group_invite(
                handle, FfiConverterUInt.lower(chatId), status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Async void call; a null avatarPath is lowered as an absent optional string.
     */
    @Throws(CoreException::class)
    override suspend fun setGroupAvatar(chatId: UInt, avatarPath: String?) {
        // Take a call reference so the handle can't be freed during the call; 0 means destroyed.
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(count, count + 1L)) break
        }
        val rustFuture = try {
            UniffiLib.uniffi_ralteno_core_fn_method_account_set_group_avatar(
                uniffiCloneHandle(), FfiConverterUInt.lower(chatId), FfiConverterOptionalString.lower(avatarPath))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation ->
                UniffiLib.ffi_ralteno_core_rust_future_poll_void(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ralteno_core_rust_future_free_void(future) },
            { Unit },
            CoreException.ErrorHandler,
        )
    }

    /**
     * Same as setGroupAvatar but with a required name string lowered through FfiConverterString.
     */
    @Throws(CoreException::class)
    override suspend fun setGroupName(chatId: UInt, name: String) {
        // Take a call reference so the handle can't be freed during the call; 0 means destroyed.
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(count, count + 1L)) break
        }
        val rustFuture = try {
            UniffiLib.uniffi_ralteno_core_fn_method_account_set_group_name(
                uniffiCloneHandle(), FfiConverterUInt.lower(chatId), FfiConverterString.lower(name))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation ->
                UniffiLib.ffi_ralteno_core_rust_future_poll_void(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_ralteno_core_rust_future_free_void(future) },
            { Unit },
            CoreException.ErrorHandler,
        )
    }

    /**
     * The link string is lowered and the u32 future functions drive the future; the completed
     * value is lifted into the UInt returned to the caller.
     */
    @Throws(CoreException::class)
    override suspend fun acceptInvite(link: String): UInt {
        // Take a call reference so the handle can't be freed during the call; 0 means destroyed.
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(count, count + 1L)) break
        }
        val rustFuture = try {
            UniffiLib.uniffi_ralteno_core_fn_method_account_accept_invite(
                uniffiCloneHandle(), FfiConverterString.lower(link))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            rustFuture,
            { future, callback, continuation ->
                UniffiLib.ffi_ralteno_core_rust_future_poll_u32(future, callback, continuation)
            },
            { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_u32(future, continuation) },
            { future -> UniffiLib.ffi_ralteno_core_rust_future_free_u32(future) },
            { FfiConverterUInt.lift(it) },
            CoreException.ErrorHandler,
        )
    }

    /**
     * Blocking, no arguments; errors go through the null handler, and the buffer is lifted into a
     * String once the slot has been given back.
     */
    override fun inviteLink(): String {
        // Take a call reference so the handle can't be freed during the call; 0 means destroyed.
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(count, count + 1L)) break
        }
        val value = try {
            val handle = uniffiCloneHandle()
            val status = UniffiRustCallStatus()
            val result = UniffiLib.uniffi_ralteno_core_fn_method_account_invite_link(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            result
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return FfiConverterString.lift(value)
    }

    /**
     * Blocking void call with no arguments besides the cloned handle; no typed error is mapped.
     */
    override fun resetInvite() {
        // Take a call reference so the handle can't be freed during the call; 0 means destroyed.
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(count, count + 1L)) break
        }
        try {
            val handle = uniffiCloneHandle()
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_ralteno_core_fn_method_account_reset_invite(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Lowers the text, checks the status against CoreException.ErrorHandler, and lifts the raw
     * result into UInt after release.
     */
    @Throws(CoreException::class)
    override fun addDeviceMessage(text: String): UInt {
        // Take a call reference so the handle can't be freed during the call; 0 means destroyed.
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(count, count + 1L)) break
        }
        val value = try {
            val handle = uniffiCloneHandle()
            val status = UniffiRustCallStatus()
            val result = UniffiLib.uniffi_ralteno_core_fn_method_account_add_device_message(
                handle, FfiConverterString.lower(text), status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            result
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return FfiConverterUInt.lift(value)
    }

    /**
     * The id list is lowered as one sequence; failures go through the null handler, so no
     * CoreException is declared.
     */
    override fun deleteMessages(msgIds: List<UInt>) {
        // Take a call reference so the handle can't be freed during the call; 0 means destroyed.
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(count, count + 1L)) break
        }
        try {
            val handle = uniffiCloneHandle()
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_ralteno_core_fn_method_account_delete_messages(
                handle, FfiConverterSequenceUInt.lower(msgIds), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }


    /**
     * Async: the ids list and target chat are lowered when the future is created, and the
     * completed buffer is lifted into a list of UInt values.
     */
    @Throws(CoreException::class)override suspend fun `forward`(`msgIds`: List<kotlin.UInt>, `toChatId`: kotlin.UInt): List<kotlin.UInt> {
        // Hold a call slot while the handle is cloned; retry if another thread changed the count.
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
                    UniffiLib.uniffi_ralteno_core_fn_method_account_forward(
                        this.uniffiCloneHandle(),
                        FfiConverterSequenceUInt.lower(`msgIds`),FfiConverterUInt.lower(`toChatId`),
                    )
                } finally {
                    if (this.callCounter.decrementAndGet() == 0L) {
                        this.cleanable?.clean()
                    }
                }
                return uniffiRustCallAsync(
                    future,
                    { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
                    { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
                    { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
                    // lift function
                    { FfiConverterSequenceUInt.lift(it) },
                    // Error FFI converter
                    CoreException.ErrorHandler,
                )
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }

    /**
     * Blocking fetch of one message; a failed status raises CoreException inside the try,
     * otherwise the buffer is lifted into a Message after the finally.
     */
    @Throws(CoreException::class)override fun `message`(`msgId`: kotlin.UInt): Message {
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
                    val handle = this.uniffiCloneHandle()
                    val uniffiRustCallStatus = UniffiRustCallStatus()
                    val result = UniffiLib.uniffi_ralteno_core_fn_method_account_message(
                        handle,
                        FfiConverterUInt.lower(`msgId`),uniffiRustCallStatus)
                    uniffiCheckCallStatus(CoreException.ErrorHandler, uniffiRustCallStatus)
                    result
                } finally {
                    if (this.callCounter.decrementAndGet() == 0L) {
                        this.cleanable?.clean()
                    }
                }
                return FfiConverterTypeMessage.lift(value)
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }
    
    /**
     * Lifts the buffer into ReactionBy values; errors go through the null handler.
     */
    override fun `messageReactions`(`msgId`: kotlin.UInt): List<ReactionBy> {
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
                    val handle = this.uniffiCloneHandle()
                    val uniffiRustCallStatus = UniffiRustCallStatus()
                    val result = UniffiLib.uniffi_ralteno_core_fn_method_account_message_reactions(
                        handle,
                        FfiConverterUInt.lower(`msgId`),uniffiRustCallStatus)
                    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
                    result
                } finally {
                    if (this.callCounter.decrementAndGet() == 0L) {
                        this.cleanable?.clean()
                    }
                }
                return FfiConverterSequenceTypeReactionBy.lift(value)
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }
    
    /**
     * A null chatId is lowered as an absent optional UInt, which this method passes instead of a
     * specific chat; the query is lowered as a string and the result is lifted into Message
     * values.
     */
    override fun `searchMessages`(`chatId`: kotlin.UInt?, `query`: kotlin.String): List<Message> {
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
                    val handle = this.uniffiCloneHandle()
                    val uniffiRustCallStatus = UniffiRustCallStatus()
                    val result = UniffiLib.uniffi_ralteno_core_fn_method_account_search_messages(
                        handle,
                        FfiConverterOptionalUInt.lower(`chatId`),FfiConverterString.lower(`query`),uniffiRustCallStatus)
                    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
                    result
                } finally {
                    if (this.callCounter.decrementAndGet() == 0L) {
                        this.cleanable?.clean()
                    }
                }
                return FfiConverterSequenceTypeMessage.lift(value)
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }

    /**
     * Async void call; the id and emoji string are lowered at future creation and the slot is
     * released before awaiting.
     */
    @Throws(CoreException::class)override suspend fun `react`(`msgId`: kotlin.UInt, `emoji`: kotlin.String) {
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
                    UniffiLib.uniffi_ralteno_core_fn_method_account_react(
                        this.uniffiCloneHandle(),
                        FfiConverterUInt.lower(`msgId`),FfiConverterString.lower(`emoji`),
                    )
                } finally {
                    if (this.callCounter.decrementAndGet() == 0L) {
                        this.cleanable?.clean()
                    }
                }
                return uniffiRustCallAsync(
                    future,
                    { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_void(future, callback, continuation) },
                    { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_void(future, continuation) },
                    { future -> UniffiLib.ffi_ralteno_core_rust_future_free_void(future) },
                    // lift function
                    { Unit },
                    // Error FFI converter
                    CoreException.ErrorHandler,
                )
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }
    
    /**
     * Async void call taking a sequence of ids lowered through FfiConverterSequenceUInt.
     */
    @Throws(CoreException::class)override suspend fun `resend`(`msgIds`: List<kotlin.UInt>) {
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
                    UniffiLib.uniffi_ralteno_core_fn_method_account_resend(
                        this.uniffiCloneHandle(),
                        FfiConverterSequenceUInt.lower(`msgIds`),
                    )
                } finally {
                    if (this.callCounter.decrementAndGet() == 0L) {
                        this.cleanable?.clean()
                    }
                }
                return uniffiRustCallAsync(
                    future,
                    { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_void(future, callback, continuation) },
                    { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_void(future, continuation) },
                    { future -> UniffiLib.ffi_ralteno_core_rust_future_free_void(future) },
                    // lift function
                    { Unit },
                    
                    // Error FFI converter
                    CoreException.ErrorHandler,
                )
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }
    
    /**
     * Blocking void call; the chat id is lowered, and failures use the null handler.
     */
    override fun `markRead`(`chatId`: kotlin.UInt) {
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
                    val handle = this.uniffiCloneHandle()
                    val uniffiRustCallStatus = UniffiRustCallStatus()
                    UniffiLib.uniffi_ralteno_core_fn_method_account_mark_read(
                        handle,
                        FfiConverterUInt.lower(`chatId`),uniffiRustCallStatus)
                    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
                } finally {
                    if (this.callCounter.decrementAndGet() == 0L) {
                        this.cleanable?.clean()
                    }
                }
                return
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }
    
    /**
     * A null before is lowered as an absent optional UInt; limit is passed through as given, and
     * the buffer is lifted into Message values after release.
     */
    override fun `messages`(`chatId`: kotlin.UInt, `before`: kotlin.UInt?, `limit`: kotlin.UInt): List<Message> {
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
                    val handle = this.uniffiCloneHandle()
                    val uniffiRustCallStatus = UniffiRustCallStatus()
                    val result = UniffiLib.uniffi_ralteno_core_fn_method_account_messages(
                        handle,
                        FfiConverterUInt.lower(`chatId`),FfiConverterOptionalUInt.lower(`before`),FfiConverterUInt.lower(`limit`),uniffiRustCallStatus)
                    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
                    result
                } finally {
                    if (this.callCounter.decrementAndGet() == 0L) {
                        this.cleanable?.clean()
                    }
                }
                return FfiConverterSequenceTypeMessage.lift(value)
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }
    
    /**
     * The kinds list is lowered through FfiConverterSequenceTypeMessageKind; the result is lifted
     * into Message values once the slot is released.
     */
    override fun `mediaMessages`(`chatId`: kotlin.UInt, `kinds`: List<MessageKind>): List<Message> {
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
                    val handle = this.uniffiCloneHandle()
                    val uniffiRustCallStatus = UniffiRustCallStatus()
                    val result = UniffiLib.uniffi_ralteno_core_fn_method_account_media_messages(
                        handle,
                        FfiConverterUInt.lower(`chatId`),FfiConverterSequenceTypeMessageKind.lower(`kinds`),uniffiRustCallStatus)
                    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
                    result
                } finally {
                    if (this.callCounter.decrementAndGet() == 0L) {
                        this.cleanable?.clean()
                    }
                }
                return FfiConverterSequenceTypeMessage.lift(value)
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }

    /**
     * Six arguments are lowered in order, with text, replyTo and durationMs as optional values;
     * the u32 future yields the UInt that is returned.
     */
    @Throws(CoreException::class)override suspend fun `sendMedia`(`chatId`: kotlin.UInt, `kind`: MediaKind, `path`: kotlin.String, `text`: kotlin.String?, `replyTo`: kotlin.UInt?, `durationMs`: kotlin.UInt?): kotlin.UInt {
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
                    UniffiLib.uniffi_ralteno_core_fn_method_account_send_media(
                        this.uniffiCloneHandle(),
                        FfiConverterUInt.lower(`chatId`),FfiConverterTypeMediaKind.lower(`kind`),FfiConverterString.lower(`path`),FfiConverterOptionalString.lower(`text`),FfiConverterOptionalUInt.lower(`replyTo`),FfiConverterOptionalUInt.lower(`durationMs`),
                    )
                } finally {
                    if (this.callCounter.decrementAndGet() == 0L) {
                        this.cleanable?.clean()
                    }
                }
                return uniffiRustCallAsync(
                    future,
                    { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_u32(future, callback, continuation) },
                    { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_u32(future, continuation) },
                    { future -> UniffiLib.ffi_ralteno_core_rust_future_free_u32(future) },
                    // lift function
                    { FfiConverterUInt.lift(it) },
                    // Error FFI converter
                    CoreException.ErrorHandler,
                )
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }

    /**
     * Open, so subclasses may override it; it delegates to callWithHandle with the CoreException
     * type as the error argument.
     */
    @Throws(CoreException::class)
    open override fun `setSaved`(`msgId`: kotlin.UInt, `saved`: kotlin.Boolean)
        = callWithHandle {
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_set_saved(it, FfiConverterUInt.lower(`msgId`), FfiConverterBoolean.lower(`saved`), _status)
}
    }

        /**
         * Only future creation runs inside callWithHandle; the u32 functions await it and the
         * result is lifted into UInt. A null replyTo is lowered as an absent option.
         */
        @Throws(CoreException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `sendText`(`chatId`: kotlin.UInt, `text`: kotlin.String, `replyTo`: kotlin.UInt?): kotlin.UInt {
return uniffiRustCallAsync(
        callWithHandle {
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

        /**
         * Same path as sendText with two lowered UInt arguments, returning the UInt lifted at
         * completion.
         */
        @Throws(CoreException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `sendVcard`(`chatId`: kotlin.UInt, `contactId`: kotlin.UInt): kotlin.UInt {
return uniffiRustCallAsync(
        callWithHandle {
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
         * Async void call; both the chat id and the seconds value are lowered as UInt, and no
         * range check is done in Kotlin.
         */
        @Throws(CoreException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `setDisappearing`(`chatId`: kotlin.UInt, `seconds`: kotlin.UInt) {
return uniffiRustCallAsync(
        callWithHandle {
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
         * Creates the future under callWithHandle; the completed buffer is lifted into a String.
         */
        @Throws(CoreException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `claimPacket`(`msgId`: kotlin.UInt): kotlin.String {
return uniffiRustCallAsync(
        callWithHandle {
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
         * Three lowered arguments; the completed buffer is lifted into a SendEstimate.
         */
        @Throws(CoreException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `estimatePacket`(`tokenId`: kotlin.String, `amount`: kotlin.String, `count`: kotlin.UInt): SendEstimate {
return uniffiRustCallAsync(
        callWithHandle {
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

        /**
         * Like estimatePacket, but it starts from a chat id and lowers the token id and amount as
         * strings.
         */
        @Throws(CoreException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `estimateTransfer`(`chatId`: kotlin.UInt, `tokenId`: kotlin.String, `amount`: kotlin.String): SendEstimate {
return uniffiRustCallAsync(
        callWithHandle {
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


    /**
     * Query a packet's status by message id.
     */
    @Throws(CoreException::class) override suspend fun `packetStatus`(`msgId`: kotlin.UInt): PacketStatus {
        // Break-then-call async shape: the loop throws at zero or at Long.MAX_VALUE and stops once
        // a slot is reserved; the finally gives it back as soon as the future exists.
        while (true) {
            val current = callCounter.get()
            if (current == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (current == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(current, current + 1L)) {
                break
            }
        }
        val future = try {
            UniffiLib.uniffi_ralteno_core_fn_method_account_packet_status(
                uniffiCloneHandle(), FfiConverterUInt.lower(msgId))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        // The completed buffer is lifted into a PacketStatus; failures map through
        // CoreException.ErrorHandler.
        return uniffiRustCallAsync(
            future,
            { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypePacketStatus.lift(it) },
            // Error FFI converter
            CoreException.ErrorHandler,
        )
    }



    /**
     * Request a refund of the packet with the given message id.
     */
    @Throws(CoreException::class) override suspend fun `refundPacket`(`msgId`: kotlin.UInt): kotlin.String {
        // Same acquisition loop as packetStatus; the future is created with the lowered message id
        // and its buffer is lifted into a String.
        while (true) {
            val current = callCounter.get()
            if (current == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (current == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(current, current + 1L)) {
                break
            }
        }
        val future = try {
            UniffiLib.uniffi_ralteno_core_fn_method_account_refund_packet(
                uniffiCloneHandle(), FfiConverterUInt.lower(msgId))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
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



    /**
     * Send a Red Packet of `count` shares to the chat `chatId`.
     */
    @Throws(CoreException::class) override suspend fun `sendRedPacket`(`chatId`: kotlin.UInt, `tokenId`: kotlin.String, `amount`: kotlin.String, `count`: kotlin.UInt, `greeting`: kotlin.String, `confirmedFee`: kotlin.String?): kotlin.UInt {
        // Six arguments are lowered in order, with confirmedFee as an optional string; the u32
        // future yields the UInt that is returned.
        while (true) {
            val current = callCounter.get()
            if (current == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (current == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(current, current + 1L)) {
                break
            }
        }
        val future = try {
            UniffiLib.uniffi_ralteno_core_fn_method_account_send_red_packet(
                uniffiCloneHandle(), FfiConverterUInt.lower(chatId), FfiConverterString.lower(tokenId), FfiConverterString.lower(amount), FfiConverterUInt.lower(count), FfiConverterString.lower(greeting), FfiConverterOptionalString.lower(confirmedFee))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            future,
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
     * Send a token transfer to the chat `chatId`.
     */
    @Throws(CoreException::class) override suspend fun `sendTransfer`(`chatId`: kotlin.UInt, `tokenId`: kotlin.String, `amount`: kotlin.String, `note`: kotlin.String, `confirmedFee`: kotlin.String?): kotlin.UInt {
        // Same as sendRedPacket without count or greeting; note is a required string and
        // confirmedFee may be null.
        while (true) {
            val current = callCounter.get()
            if (current == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (current == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(current, current + 1L)) {
                break
            }
        }
        val future = try {
            UniffiLib.uniffi_ralteno_core_fn_method_account_send_transfer(
                uniffiCloneHandle(), FfiConverterUInt.lower(chatId), FfiConverterString.lower(tokenId), FfiConverterString.lower(amount), FfiConverterString.lower(note), FfiConverterOptionalString.lower(confirmedFee))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            future,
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
     * Number of messages older than `seconds` seconds.
     */ 
    override fun `countMessagesOlderThan`(`seconds`: kotlin.UInt): kotlin.UInt {
        // Blocking, break-then-call shape; the raw result is lifted into UInt only after the
        // finally releases the slot.
        while (true) {
            val current = callCounter.get()
            if (current == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (current == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(current, current + 1L)) {
                break
            }
        }
        val result = try {
            val handle = uniffiCloneHandle()
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_ralteno_core_fn_method_account_count_messages_older_than(handle,
                FfiConverterUInt.lower(`seconds`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return FfiConverterUInt.lift(result)
    }
    

    /**
     * Export a backup to `destDir`; `passphrase` is optional.
     */
    @Throws(CoreException::class) override suspend fun `exportBackup`(`destDir`: kotlin.String, `passphrase`: kotlin.String?): kotlin.String {
        // The acquire and release match the other async methods.
        while (true) {
            // Loop reserves the slot and throws at zero or at Long.MAX_VALUE; a null passphrase is
            // lowered as an absent option when the future is created.
            val current = callCounter.get()
            if (current == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (current == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(current, current + 1L)) {
                break
            }
        }
        val future = try {
            UniffiLib.uniffi_ralteno_core_fn_method_account_export_backup(
                uniffiCloneHandle(), FfiConverterString.lower(destDir), FfiConverterOptionalString.lower(passphrase))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        // The completed buffer is lifted into a String; failures map to CoreException.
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



    /**
     * Fetch once and return the result.
     */
    @Throws(CoreException::class) override suspend fun `fetchOnce`(): FetchResult {
        // No arguments besides the cloned handle; the completed buffer is lifted into a
        // FetchResult.
        while (true) {
            val current = callCounter.get()
            if (current == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (current == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(current, current + 1L)) {
                break
            }
        }
        val future = try {
            UniffiLib.uniffi_ralteno_core_fn_method_account_fetch_once(
                uniffiCloneHandle())
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            future,
            { future, callback, continuation -> UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeFetchResult.lift(it) },
            // Error FFI converter
            CoreException.ErrorHandler,
        )
    }



    /**
     * The account's mnemonic phrase.
     */ 
    override fun `mnemonic`(): kotlin.String {
        // Blocking, no arguments; errors use the null handler, and the buffer is lifted into a
        // String after the slot is released.
        while (true) {
            val current = callCounter.get()
            if (current == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (current == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(current, current + 1L)) {
                break
            }
        }
        val result = try {
            val handle = uniffiCloneHandle()
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_ralteno_core_fn_method_account_mnemonic(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return FfiConverterString.lift(result)
    }
    

    /**
     * Send pending messages.
     */
    @Throws(CoreException::class) override suspend fun `sendPending`() {
        // Async void call with only the cloned handle; the slot is released before the future is
        // awaited.
        while (true) {
            val current = callCounter.get()
            if (current == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (current == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(current, current + 1L)) {
                break
            }
        }
        val future = try {
            UniffiLib.uniffi_ralteno_core_fn_method_account_send_pending(
                uniffiCloneHandle())
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return uniffiRustCallAsync(
            future,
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
     * Sets whether this account is muted.
     */
    @Suppress("NAME_SHADOWING")
    override fun `setAccountMuted`(`muted`: kotlin.Boolean)
            = callWithHandle {
    // Builds and checks the status inside the callWithHandle block, so the check runs while the
    // slot is still held; errors use the null handler.
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_ralteno_core_fn_method_account_set_account_muted(
        it,
        FfiConverterBoolean.lower(`muted`),
        _status
        )
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    /**
     * Sets this account's tag.
     */
    @Suppress("NAME_SHADOWING")
    override fun `setAccountTag`(`tag`: kotlin.String)
            = callWithHandle {
    // Same pattern as setAccountMuted, lowering a string tag instead of a Boolean.
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_ralteno_core_fn_method_account_set_account_tag(
        it,
        FfiConverterString.lower(`tag`),
        _status
        )
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    /**
     * The Settings value is lowered through FfiConverterTypeSettings; the status is checked inside
     * the slot.
     */
    @Suppress("NAME_SHADOWING")
    override fun `setSettings`(`settings`: Settings)
            = callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_ralteno_core_fn_method_account_set_settings(
        it,
        FfiConverterTypeSettings.lower(`settings`),
        _status
        )
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    
    /**
     * The block returns the raw value after its status check, and FfiConverterTypeSettings lifts
     * it outside callWithHandle, after release.
     */
    override fun `settings`(): Settings {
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
        // Creates the future inside callWithHandle with only the handle; the completed buffer is
        // lifted into a ShopInfo.
        return uniffiRustCallAsync(
        callWithHandle {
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
        // Same shape as shopInfo against the open entry point; it also returns the lifted
        // ShopInfo.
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
        // The ProductInput is lowered when the future is created; the completed buffer is lifted
        // into a Product.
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
        // Async void call; the product id string is lowered and Unit is returned on completion.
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
        // The only async method here mapping errors with UniffiNullRustCallStatusErrorHandler, so
        // it declares no CoreException; the buffer is lifted into Balance values.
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
        // Three strings are lowered in parameter order; the completed buffer is lifted into a
        // SendEstimate.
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

    /**
     * Blocking; the clone happens inside the call expression while the slot is held, and the
     * buffer is lifted into WalletTx values after release.
     */
    @Throws(CoreException::class)
    override fun pendingSends(): List<WalletTx> {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                val value = try {
                    val status = UniffiRustCallStatus()
                    val buffer = UniffiLib.uniffi_ralteno_core_fn_method_account_pending_sends(uniffiCloneHandle(), status)
                    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                    buffer
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return FfiConverterSequenceTypeWalletTx.lift(value)
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * Break-on-overflow async shape; a null confirmedFee is lowered as an absent option and the
     * completed buffer is lifted into a String.
     */
    @Throws(CoreException::class)
    override suspend fun sendToken(tokenId: String, to: String, amount: String, confirmedFee: String?): String {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                val rustFuture = try {
                    UniffiLib.uniffi_ralteno_core_fn_method_account_send_token(
                        uniffiCloneHandle(),
                        FfiConverterString.lower(tokenId),
                        FfiConverterString.lower(to),
                        FfiConverterString.lower(amount),
                        FfiConverterOptionalString.lower(confirmedFee),
                    )
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return uniffiRustCallAsync(
                    rustFuture,
                    { future, callback, continuation ->
                        UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation)
                    },
                    { future, continuation ->
                        UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation)
                    },
                    { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
                    { FfiConverterString.lift(it) },
                    CoreException.ErrorHandler,
                )
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * The chain id goes through FfiConverterULong and the hash through FfiConverterString; the
     * completed buffer is lifted into a TxStatus.
     */
    @Throws(CoreException::class)
    override suspend fun txStatus(chainId: ULong, txHash: String): TxStatus {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                val rustFuture = try {
                    UniffiLib.uniffi_ralteno_core_fn_method_account_tx_status(
                        uniffiCloneHandle(),
                        FfiConverterULong.lower(chainId),
                        FfiConverterString.lower(txHash),
                    )
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return uniffiRustCallAsync(
                    rustFuture,
                    { future, callback, continuation ->
                        UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation)
                    },
                    { future, continuation ->
                        UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation)
                    },
                    { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
                    { FfiConverterTypeTxStatus.lift(it) },
                    CoreException.ErrorHandler,
                )
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * Blocking, no arguments; errors use the null handler, and the buffer is lifted into a String
     * after the slot is released.
     */
    override fun walletAddress(): String {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                val value = try {
                    val status = UniffiRustCallStatus()
                    val buffer = UniffiLib.uniffi_ralteno_core_fn_method_account_wallet_address(uniffiCloneHandle(), status)
                    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                    buffer
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                return FfiConverterString.lift(value)
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * Empty companion; it gives code elsewhere a place to attach companion extension members to
     * Account.
     */
    companion object
}
