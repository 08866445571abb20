package uniffi.ralteno_core

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public interface AccountInterface {

    @Throws(CoreException::class)
    fun `acceptChat`(`chatId`: UInt)

    fun `archivedChats`(): List<ChatSummary>

    @Throws(CoreException::class)
    fun `blockContact`(`contactId`: UInt)

    fun `blockedContacts`(): List<Contact>

    fun `chatForContact`(`contactId`: UInt): UInt

    fun `chat`(`chatId`: UInt): Chat
    fun `connectivity`(): Connectivity

    fun `info`(): AccountInfo

    fun `start`()

    @Throws(CoreException::class, kotlin.coroutines.cancellation.CancellationException::class)
    suspend fun `setProfile`(`name`: String, `avatarPath`: String?)

    fun `stop`()

}

/**
 * An account backed by a Rust object, freed once destroyed and no call is running.
 */
open class Account: Disposable, AutoCloseable, AccountInterface {

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at 1 for the reference the object itself holds. destroy() gives it up, and calls add
     * and remove their own.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    /**
     * The compare-and-set lets only the first call drop the creation count, so repeated destroy()
     * or close() calls never decrement twice.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Every method runs through here. The count stays above zero while any call is in flight, so a
     * destroy() racing with a call leaves the free to whichever decrement reaches zero last.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means the handle has already been freed, so no new call may start.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses to increment past Long.MAX_VALUE, where the count would wrap negative.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a handle from clone_account rather than the stored one, so the stored
            // handle stays owned by this object.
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
            // The handle is 0 only for objects built with NoHandle, which own nothing on the Rust
            // side.
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCall(UniffiNullRustCallStatusErrorHandler) { status ->
                UniffiLib.uniffi_ralteno_core_fn_free_account(handle, status)
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        // A NoHandle object therefore fails on any method call, because every call clones the
        // handle first.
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
        // callWithHandle covers only the call that creates the Rust future. Polling, completing
        // and freeing then work on the future, not on the account handle.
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
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_ralteno_core_fn_method_account_start(
        it, _status)
}
    }
        

    override fun `stop`() =
        callWithHandle {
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
    // A Rust-side error comes back as a CoreException through this handler. The methods using
    // plain uniffiRustCall map no error type.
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
        

    companion object
}

public object FfiConverterTypeAccount: FfiConverter<Account, Long> {
    override fun lower(value: Account): Long {
        // Lowering hands over a cloned handle, so the receiver gets its own reference and this
        // Account stays usable.
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Account {
        // The new Account owns the given handle and registers its own cleaner for it.
        return Account(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Account {
        // The Long here is the object's handle.
        return lift(buf.getLong())
    }

    /**
     * The handle is a Long, written as 8 bytes.
     */
    override fun allocationSize(value: Account) = 8UL

    override fun write(value: Account, buf: ByteBuffer) {
        // The Long here is the object's handle.
        buf.putLong(lower(value))
    }
}


public object FfiConverterOptionalTypeAccount: FfiConverterRustBuffer<Account?> {
    override fun read(buf: ByteBuffer): Account? {
        // A zero tag byte means null. Any other value is read as present and followed by the
        // 8-byte handle.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeAccount.read(buf)
    }

    override fun allocationSize(value: Account?): ULong {
        // Example: null takes 1 byte, and a present value takes 1 + 8 = 9.
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeAccount.allocationSize(value)
        }
    }

    override fun write(value: Account?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // Tag 1 comes before the handle, matching the tag check in read().
            buf.put(1)
            FfiConverterTypeAccount.write(value, buf)
        }
    }
}
