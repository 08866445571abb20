package uniffi.ralteno_core

import java.util.concurrent.atomic.AtomicLong

/**
 * Every method follows one pattern: claim a slot in callCounter, pass the cloned handle to the
 * native call, then release the slot in a finally block, so cleanup never runs while a call is in
 * flight.
 */
open class Account : Disposable, AutoCloseable, AccountInterface
{

    // Number of calls in flight; the object is cleaned up once it drops to zero.
    private val callCounter: AtomicLong

    // Null when there is nothing to clean up; otherwise clean() runs from whichever call brings
    // callCounter down to zero.
    private val cleanable: UniffiCleaner.Cleanable?

    @Throws(CoreException::class)override suspend fun `forward`(`msgIds`: List<kotlin.UInt>, `toChatId`: kotlin.UInt): List<kotlin.UInt> {
        // Hold a call slot while the handle is cloned; retry if another thread changed the count.
        while (true) {
            // Compare-and-set loop: if another thread changes the count between this read and the
            // update, the update fails and the loop reads again.
            val count = this.callCounter.get()
            // Zero means cleanup has already run, so there is no handle to clone.
            if (count == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Long.MAX_VALUE is refused because one more increment would wrap to a negative count;
            // the loop exits to the overflow error below.
            if (count == Long.MAX_VALUE) {
                break
            }
            if (this.callCounter.compareAndSet(count, count + 1L)) {
                // The slot is released in finally, so a throw from cloning or lowering arguments
                // still decrements the count.
                val future = try {
                    UniffiLib.uniffi_ralteno_core_fn_method_account_forward(
                        this.uniffiCloneHandle(),
                        FfiConverterSequenceUInt.lower(`msgIds`),FfiConverterUInt.lower(`toChatId`),
                    )
                } finally {
                    // Only the decrement that reaches zero triggers cleanup. With two calls in
                    // flight (count 2), the first to finish leaves 1 and the second runs clean().
                    if (this.callCounter.decrementAndGet() == 0L) {
                        this.cleanable?.clean()
                    }
                }
                // The poll, complete and free callbacks must match the future's return type
                // (rust_buffer here, void for Unit, u32 for UInt). A mismatch would read the
                // result with the wrong layout.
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
        // Reached only when the count stood at Long.MAX_VALUE.
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }

    // Blocking call: the slot is held across the whole native call, unlike the suspending methods.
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
                    // The status is checked before the result is used, so a native error surfaces
                    // as CoreException instead of a value being lifted.
                    uniffiCheckCallStatus(CoreException.ErrorHandler, uniffiRustCallStatus)
                    result
                } finally {
                    if (this.callCounter.decrementAndGet() == 0L) {
                        this.cleanable?.clean()
                    }
                }
                // Lifting happens after the slot is released; it works only on the returned value,
                // not the handle.
                return FfiConverterTypeMessage.lift(value)
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }
    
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
                    // These methods declare no CoreException, so their status goes through
                    // UniffiNullRustCallStatusErrorHandler rather than CoreException.ErrorHandler.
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
    
    // A null chatId is lowered as an absent optional, not as a chat id.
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
                // The result lift is `{ Unit }` because the void future carries no value; errors
                // still go through CoreException.ErrorHandler.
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
                // Returns only after the finally block has released the slot; a failed
                // compare-and-set instead falls back into the loop.
                return
            }
        }
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
    }
    
    // before is optional and lowered as such; limit is passed through unchanged.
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

    // Returns the UInt produced by the native future, so the u32 poll, complete and free functions
    // are used below.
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

}
