package uniffi.ralteno_core

import java.util.concurrent.atomic.AtomicLong
import kotlin.UInt
import kotlin.Unit

/**
 * Wraps one native handle. Every method takes a reference on callCounter before touching the
 * handle and releases it afterwards, so the cleaner cannot free the handle while a call is using
 * it.
 */
public open class Account: Disposable, AutoCloseable, AccountInterface
{
    // Number of live references to the native handle; dropping to zero runs the cleaner.
    private val callCounter: AtomicLong
    // Runs at most when callCounter drops to zero. It is nullable, so clean() is skipped when no
    // cleaner is registered.
    private val cleanable: UniffiCleaner.Cleanable?

    /**
     * Query a packet's status by message id.
     */
    @Throws(CoreException::class) override suspend fun `packetStatus`(`msgId`: kotlin.UInt): PacketStatus {
        // Compare-and-set loop: the count is raised only from a nonzero value. A handle that has
        // already reached zero is never revived.
        while (true) {
            val current = callCounter.get()
            // Zero means the handle was released, and calling into it now would use freed native
            // state.
            if (current == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses to wrap past Long.MAX_VALUE, which would otherwise turn the count negative.
            if (current == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            // Another thread changed the count between get() and here, so retry with the fresh
            // value.
            if (callCounter.compareAndSet(current, current + 1L)) {
                break
            }
        }
        // The counter is held only while the future is created from the handle returned by
        // uniffiCloneHandle(). It is released before the future is awaited.
        val future = try {
            UniffiLib.uniffi_ralteno_core_fn_method_account_packet_status(
                uniffiCloneHandle(), FfiConverterUInt.lower(msgId))
        } finally {
            // If the object was closed during this call, this thread held the last reference and
            // must run the cleaner itself. Skipping this would leak the handle.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        // poll, complete and free must all match the native return type. rust_buffer is used here
        // for a structured result; packetStatus lifts it as PacketStatus. A mismatched set would
        // misread the result.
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
        // Same acquire and release as packetStatus. The returned buffer is lifted as a String.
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
        // Same acquire and release. chatId and count are unsigned. amount is passed as text, and a
        // null confirmedFee is lowered as an absent optional.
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
        // The u32 future functions match the UInt result lifted below.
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
        // Same acquire and release as sendRedPacket, with note in place of count and greeting.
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
        // Synchronous call. The counter covers the whole native call, not just the creation of a
        // future.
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
            // The handle is taken inside the try block so that a failure here still releases the
            // counter in finally.
            val handle = uniffiCloneHandle()
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_ralteno_core_fn_method_account_count_messages_older_than(handle,
                FfiConverterUInt.lower(`seconds`), status)
            // The status must be checked before the value is used. The null handler defines no
            // typed error, which is why this method declares no CoreException.
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        // Lifting happens after the counter is released. It works only on the value already
        // returned and never touches the handle.
        return FfiConverterUInt.lift(result)
    }
    

    /**
     * Export a backup to `destDir`; `passphrase` is optional.
     */
    @Throws(CoreException::class) suspend fun `exportBackup`(`destDir`: kotlin.String, `passphrase`: kotlin.String?): kotlin.String {
        // exportBackup has no override, so it is reachable only through Account, not
        // AccountInterface. The acquire and release match the other async methods.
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
        // A null passphrase is lowered as an absent optional, not as an empty string.
        val future = try {
            UniffiLib.uniffi_ralteno_core_fn_method_account_export_backup(
                uniffiCloneHandle(), FfiConverterString.lower(destDir), FfiConverterOptionalString.lower(passphrase))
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
     * Fetch once and return the result.
     */
    @Throws(CoreException::class) override suspend fun `fetchOnce`(): FetchResult {
        // Same acquire and release. The future is created from the handle alone, and its buffer is
        // lifted as FetchResult.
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
        // Synchronous like countMessagesOlderThan. The status is checked before the String is
        // lifted.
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
        // Same acquire and release as the other async methods.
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
        // The void future functions carry no payload, so the lift yields Unit and only errors pass
        // through CoreException.ErrorHandler.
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
