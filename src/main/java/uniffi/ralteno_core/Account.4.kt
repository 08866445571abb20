package uniffi.ralteno_core

import java.util.concurrent.atomic.AtomicLong

/**
 * Each method follows the same steps: take a count, call the native function with a cloned handle,
 * check the status, drop the count, then lift the result. The method bodies are repetitions of
 * that pattern.
 */
open class Account: Disposable, AutoCloseable, AccountInterface {

    // Number of calls in flight plus one for the live object; the native handle
    // is released through the cleanable once it drops to zero.
    private val callCounter: AtomicLong
    /**
     * This is null when there is nothing to release. Every decrement to zero calls it through a
     * safe call.
     */
    private val cleanable: UniffiCleaner.Cleanable?

    @Throws(CoreException::class)
    override fun `dappSignTypedData`(`chainId`: kotlin.ULong, `json`: kotlin.String, `version`: kotlin.UInt): kotlin.String {
        while (true) {
            val count = callCounter.get()
            // A count of zero means the object was already released, so no call may reach the
            // native side with its handle.
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            // The count cannot be raised past Long.MAX_VALUE, so the loop stops rather than
            // wrapping to a negative count.
            if (count == Long.MAX_VALUE) {
                break
            }
            // A failed compareAndSet means another thread changed the count between the read and
            // the swap, so the loop reads it again. The increment only happens while the count is
            // neither zero nor at its ceiling.
            if (callCounter.compareAndSet(count, count + 1L)) {
                val value: RustBuffer.ByValue
                try {
                    // The handle is cloned inside the try, so the finally block undoes the
                    // increment even if cloning or lowering the arguments throws.
                    val handle = uniffiCloneHandle()
                    val status = UniffiRustCallStatus()
                    value = UniffiLib.uniffi_ralteno_core_fn_method_account_dapp_sign_typed_data(
                        handle,
                        FfiConverterULong.lower(`chainId`),
                        FfiConverterString.lower(`json`),
                        FfiConverterUInt.lower(`version`),
                        status)
                    // A failed status is turned into the thrown CoreException that @Throws
                    // declares. Because the throw comes from inside the try, the count is still
                    // decremented.
                    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                } finally {
                    // Dropping to zero here means the object was closed while this call held the
                    // count, so this call, not close, releases the native object. Without the
                    // check, that release would never run.
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                // Lifting runs after the finally block, so the count is already back down. A
                // failure while converting the returned buffer leaves the count unaffected.
                return FfiConverterString.lift(value)
            }
        }
        // This is reached only through the break above, when the count is at Long.MAX_VALUE.
        // Returning values always leave from inside the loop.
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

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
                // The return sits inside the loop, so a successful call never reaches the overflow
                // throw below.
                return
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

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
                    // This method declares no error type, so the status is checked with the null
                    // handler instead of CoreException.ErrorHandler.
                    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                // The native u64 crosses as a signed Long. Sizes above Long.MAX_VALUE arrive
                // negative (2^63 comes in as Long.MIN_VALUE) until lifted back to ULong.
                return FfiConverterULong.lift(value)
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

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
                // The native call returns a handle to a future, not a result. That handle is the
                // only thing kept after the try.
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
                // The count covers only the creation of the future. Polling, completion and
                // freeing in uniffiRustCallAsync all run after it is released, so a suspended call
                // does not hold the count while it waits.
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
                    // A null avatarPath is encoded as an absent optional rather than rejected. The
                    // members list is lowered as a sequence, and an empty list is passed through
                    // as is.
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

}
