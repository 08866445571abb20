package uniffi.ralteno_core

import java.util.concurrent.atomic.AtomicLong

// This file shows part of the Account class: its call wrappers for group members, invites,
// and messages, plus the helpers that poll and complete async futures.
// Members used here that are declared in other parts of the class:
//   fun uniffiCloneHandle(): Long
open class Account :
    Disposable,
    AutoCloseable,
    AccountInterface
{

    // Counts in-flight native calls. Zero means the native object is destroyed and must not be
    // used; reaching zero runs the cleaner.
    private val callCounter: AtomicLong
    // Null when no cleaner is registered, so reaching zero then frees nothing here.
    private val cleanable: UniffiCleaner.Cleanable?

    override fun messageDeliveries(msgId: UInt): List<Delivery> {
        // Take a call reference so the handle can't be freed during the call; 0 means destroyed.
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            // Incrementing Long.MAX_VALUE would wrap to a negative count, so the call is refused
            // instead.
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
            // compareAndSet retries if another thread changed the count after the read. A plain
            // increment could revive a destroyed object at zero or wrap past Long.MAX_VALUE.
            if (callCounter.compareAndSet(count, count + 1L)) break
        }
        val value = try {
            val handle = uniffiCloneHandle()
            val status = UniffiRustCallStatus()
            val result = UniffiLib.uniffi_ralteno_core_fn_method_account_message_deliveries(
                handle, FfiConverterUInt.lower(msgId), status)
            // Checking the status before returning means a failed call never hands back a
            // half-built result. Message deliveries has no declared error type, so a failure is
            // not mapped to CoreException.
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            result
        } finally {
            // This runs even when the native call or the status check throws. If destroy happened
            // during the call, this decrement reaches zero and frees the handle, not the destroy
            // itself.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        // Lifting happens after the reference is released because it reads only the returned
        // buffer, not the handle.
        return FfiConverterSequenceTypeDelivery.lift(value)
    }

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
        // The reference covers only creating the future, not awaiting it. Later polling is given
        // just the future, which received its own cloned handle.
        val rustFuture = try {
            UniffiLib.uniffi_ralteno_core_fn_method_account_remove_group_member(
                uniffiCloneHandle(), FfiConverterUInt.lower(chatId), FfiConverterUInt.lower(contactId))
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        // The poll, complete and free functions must all be the void variants that match the
        // future's return type. Mixing variants misreads the future. The free function is passed
        // in so the future is released once it has finished.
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
            // Failures from resetting a group invite are raised as CoreException.
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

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
        // A null avatarPath is lowered as an absent optional, not as an empty string.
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
        // These use the u32 variants because acceptInvite resolves to a UInt. The raw value is
        // lifted back to UInt only after completion.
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
            // This has no declared error type, so a failure status is not turned into
            // CoreException.
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            result
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        return FfiConverterString.lift(value)
    }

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
            // This has no declared error type, so a failure status is not mapped to CoreException.
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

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
            // Failures are raised as CoreException. No message id is lifted in that case.
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            result
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
        // The returned UInt is the new message id produced by the native side.
        return FfiConverterUInt.lift(value)
    }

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

}
