package uniffi.ralteno_core

import java.util.concurrent.atomic.AtomicLong

// Members of the Account class used here but declared with its other members:
//   constructors assigning callCounter, handle and cleanable
//   fun uniffiCloneHandle(): Long
//   suspend fun dappCheckTxImpl(chainId: ULong, origin: String, txJson: String): DappTx
//   suspend fun dappRpcImpl(chainId: ULong, origin: String, method: String, paramsJson: String): String
//   suspend fun dappSendTxImpl(chainId: ULong, txJson: String, confirmedFee: String?, ticketIn: String?): String
//   suspend fun addGroupMembersImpl(chatId: UInt, contactIds: List<UInt>)
//   suspend fun createGroupImpl(name: String, avatarPath: String?, members: List<UInt>): UInt
//   suspend fun leaveGroupImpl(chatId: UInt)
//   suspend fun removeGroupMemberImpl(chatId: UInt, contactId: UInt)
//   suspend fun setGroupAvatarImpl(chatId: UInt, avatarPath: String?)
//   suspend fun setGroupNameImpl(chatId: UInt, name: String)
//   suspend fun acceptInviteImpl(link: String): UInt
//   suspend fun forwardImpl(msgIds: List<UInt>, toChatId: UInt): List<UInt>
//   suspend fun reactImpl(msgId: UInt, emoji: String)
//   suspend fun sendMediaImpl(chatId: UInt, kind: MediaKind, path: String?, text: String?, replyTo: UInt?, durationMs: UInt?): UInt
//   suspend fun sendTextImpl(chatId: UInt, text: String, replyTo: UInt?): UInt
//   suspend fun sendVcardImpl(chatId: UInt, contactId: UInt): UInt
//   suspend fun setDisappearingImpl(chatId: UInt, seconds: UInt)
//   suspend fun claimPacketImpl(msgId: UInt): String
//   suspend fun estimatePacketImpl(tokenId: String, amount: String, count: UInt): SendEstimate
//   suspend fun estimateTransferImpl(chatId: UInt, tokenId: String, amount: String): SendEstimate
//   suspend fun packetStatusImpl(msgId: UInt): PacketStatus
//   suspend fun refundPacketImpl(msgId: UInt): String
//   suspend fun sendRedPacketImpl(chatId: UInt, tokenId: String, amount: String, count: UInt, greeting: String?, confirmedFee: String?): UInt
//   suspend fun sendTransferImpl(chatId: UInt, tokenId: String, amount: String, note: String?, confirmedFee: String?): UInt
//   suspend fun balancesImpl(): List<Balance>
//   suspend fun exportBackupImpl(destDir: String, passphrase: String): String
//   suspend fun fetchOnceImpl(): FetchResult
//   suspend fun resendImpl(msgIds: List<UInt>)
//   suspend fun sendPendingImpl()
//   suspend fun setBioImpl(bio: String)
//   suspend fun setProfileImpl(name: String, avatarPath: String?)
//   suspend fun shopInfoImpl(): ShopInfo
//   suspend fun shopOpenImpl(): ShopInfo
//   suspend fun shopPublishImpl(input: ProductInput): Product
//   suspend fun shopRemoveImpl(productId: String)
open class Account : Disposable, AutoCloseable, AccountInterface {

    /**
     * Count of calls in progress plus one. Zero means the object is destroyed, and no new call may
     * start once it is zero.
     */
    private val callCounter: AtomicLong
    private val handle: Long
    /**
     * Null when there is nothing to release. Otherwise it is run by whichever call brings
     * callCounter to zero.
     */
    private val cleanable: UniffiCleaner.Cleanable?

    @Throws(CoreException::class)
    override suspend fun estimateSend(tokenId: String, to: String, amount: String): SendEstimate {
        // Compare-and-set loop. A failed compareAndSet means another thread changed the count in
        // between, so the read and checks are repeated.
        while (true) {
            val count = callCounter.get()
            // Zero is final. The counter is never raised from zero again, so a destroyed object
            // can never be revived by a late call.
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            // Refuse to go past Long.MAX_VALUE rather than wrap to a negative count. The break
            // leads to the overflow exception after the loop.
            if (count == Long.MAX_VALUE) {
                break
            }
            // The increment only counts if no other thread moved the counter since the get. For
            // example, 3 becomes 4, or the loop retries.
            if (callCounter.compareAndSet(count, count + 1L)) {
                // Only the creation of the native future happens while the counter is raised.
                // Awaiting it below runs after the count is released.
                val rustFuture = try {
                    UniffiLib.uniffi_ralteno_core_fn_method_account_estimate_send(
                        uniffiCloneHandle(),
                        FfiConverterString.lower(tokenId),
                        FfiConverterString.lower(to),
                        FfiConverterString.lower(amount),
                    )
                } finally {
                    // Decrementing in finally keeps the count correct even if lowering an argument
                    // or the native call throws. If destruction already dropped the base count,
                    // this last call out triggers the cleanup.
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                // The result arrives as a Rust buffer, so the rust_buffer poll, complete and free
                // functions are used. The last lambda lifts it into a SendEstimate, and
                // CoreException.ErrorHandler turns error statuses into CoreException.
                return uniffiRustCallAsync(
                    rustFuture,
                    { future, callback, continuation ->
                        UniffiLib.ffi_ralteno_core_rust_future_poll_rust_buffer(future, callback, continuation)
                    },
                    { future, continuation ->
                        UniffiLib.ffi_ralteno_core_rust_future_complete_rust_buffer(future, continuation)
                    },
                    { future -> UniffiLib.ffi_ralteno_core_rust_future_free_rust_buffer(future) },
                    { FfiConverterTypeSendEstimate.lift(it) },
                    CoreException.ErrorHandler,
                )
            }
        }
        // Reached only through the break, when the count is Long.MAX_VALUE.
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * Same counter protocol as estimateSend, but synchronous. The status is filled by the native
     * call and checked before the counter is released.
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
                    // Throws CoreException on an error status, before the buffer is returned. The
                    // finally still releases the counter on that path.
                    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                    buffer
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
                // Lifting runs after the counter is released. The buffer is already a returned
                // value and does not need the object to stay alive.
                return FfiConverterSequenceTypeWalletTx.lift(value)
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }

    /**
     * Same protocol as estimateSend. A null confirmedFee is passed as an absent optional, not as
     * an empty string.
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
                // The returned String is lifted from the Rust buffer once the future completes.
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
     * The chainId is lowered as an unsigned 64-bit value. The result is lifted into TxStatus.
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
                    // An error status still raises an exception here, but not a CoreException.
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
     * This and the following overrides delegate straight to the matching Impl member. Each one
     * keeps that member's signature and its CoreException declaration.
     */
    @Throws(CoreException::class)
    override suspend fun acceptInvite(link: String): UInt {
        return acceptInviteImpl(link)
    }

    @Throws(CoreException::class)
    override suspend fun addGroupMembers(chatId: UInt, contactIds: List<UInt>) {
        return addGroupMembersImpl(chatId, contactIds)
    }

    override suspend fun balances(): List<Balance> {
        return balancesImpl()
    }

    @Throws(CoreException::class)
    override suspend fun claimPacket(msgId: UInt): String {
        return claimPacketImpl(msgId)
    }

    @Throws(CoreException::class)
    override suspend fun createGroup(name: String, avatarPath: String?, members: List<UInt>): UInt {
        return createGroupImpl(name, avatarPath, members)
    }

    @Throws(CoreException::class)
    override suspend fun dappCheckTx(chainId: ULong, origin: String, txJson: String): DappTx {
        return dappCheckTxImpl(chainId, origin, txJson)
    }

    @Throws(CoreException::class)
    override suspend fun dappRpc(chainId: ULong, origin: String, method: String, paramsJson: String): String {
        return dappRpcImpl(chainId, origin, method, paramsJson)
    }

    @Throws(CoreException::class)
    override suspend fun dappSendTx(chainId: ULong, txJson: String, confirmedFee: String?, ticketIn: String?): String {
        return dappSendTxImpl(chainId, txJson, confirmedFee, ticketIn)
    }

    @Throws(CoreException::class)
    override suspend fun estimatePacket(tokenId: String, amount: String, count: UInt): SendEstimate {
        return estimatePacketImpl(tokenId, amount, count)
    }

    @Throws(CoreException::class)
    override suspend fun estimateTransfer(chatId: UInt, tokenId: String, amount: String): SendEstimate {
        return estimateTransferImpl(chatId, tokenId, amount)
    }

    @Throws(CoreException::class)
    override suspend fun exportBackup(destDir: String, passphrase: String): String {
        return exportBackupImpl(destDir, passphrase)
    }

    @Throws(CoreException::class)
    override suspend fun fetchOnce(): FetchResult {
        return fetchOnceImpl()
    }

    @Throws(CoreException::class)
    override suspend fun forward(msgIds: List<UInt>, toChatId: UInt): List<UInt> {
        return forwardImpl(msgIds, toChatId)
    }

    @Throws(CoreException::class)
    override suspend fun leaveGroup(chatId: UInt) {
        return leaveGroupImpl(chatId)
    }

    @Throws(CoreException::class)
    override suspend fun packetStatus(msgId: UInt): PacketStatus {
        return packetStatusImpl(msgId)
    }

    @Throws(CoreException::class)
    override suspend fun react(msgId: UInt, emoji: String) {
        return reactImpl(msgId, emoji)
    }

    @Throws(CoreException::class)
    override suspend fun refundPacket(msgId: UInt): String {
        return refundPacketImpl(msgId)
    }

    @Throws(CoreException::class)
    override suspend fun removeGroupMember(chatId: UInt, contactId: UInt) {
        return removeGroupMemberImpl(chatId, contactId)
    }

    @Throws(CoreException::class)
    override suspend fun resend(msgIds: List<UInt>) {
        return resendImpl(msgIds)
    }

    @Throws(CoreException::class)
    override suspend fun sendMedia(chatId: UInt, kind: MediaKind, path: String?, text: String?, replyTo: UInt?, durationMs: UInt?): UInt {
        return sendMediaImpl(chatId, kind, path, text, replyTo, durationMs)
    }

    @Throws(CoreException::class)
    override suspend fun sendPending() {
        return sendPendingImpl()
    }

    @Throws(CoreException::class)
    override suspend fun sendRedPacket(chatId: UInt, tokenId: String, amount: String, count: UInt, greeting: String?, confirmedFee: String?): UInt {
        return sendRedPacketImpl(chatId, tokenId, amount, count, greeting, confirmedFee)
    }

    @Throws(CoreException::class)
    override suspend fun sendText(chatId: UInt, text: String, replyTo: UInt?): UInt {
        return sendTextImpl(chatId, text, replyTo)
    }

    @Throws(CoreException::class)
    override suspend fun sendTransfer(chatId: UInt, tokenId: String, amount: String, note: String?, confirmedFee: String?): UInt {
        return sendTransferImpl(chatId, tokenId, amount, note, confirmedFee)
    }

    @Throws(CoreException::class)
    override suspend fun sendVcard(chatId: UInt, contactId: UInt): UInt {
        return sendVcardImpl(chatId, contactId)
    }

    @Throws(CoreException::class)
    override suspend fun setBio(bio: String) {
        return setBioImpl(bio)
    }

    @Throws(CoreException::class)
    override suspend fun setDisappearing(chatId: UInt, seconds: UInt) {
        return setDisappearingImpl(chatId, seconds)
    }

    @Throws(CoreException::class)
    override suspend fun setGroupAvatar(chatId: UInt, avatarPath: String?) {
        return setGroupAvatarImpl(chatId, avatarPath)
    }

    @Throws(CoreException::class)
    override suspend fun setGroupName(chatId: UInt, name: String) {
        return setGroupNameImpl(chatId, name)
    }

    @Throws(CoreException::class)
    override suspend fun setProfile(name: String, avatarPath: String?) {
        return setProfileImpl(name, avatarPath)
    }

    @Throws(CoreException::class)
    override suspend fun shopInfo(): ShopInfo {
        return shopInfoImpl()
    }

    @Throws(CoreException::class)
    override suspend fun shopOpen(): ShopInfo {
        return shopOpenImpl()
    }

    @Throws(CoreException::class)
    override suspend fun shopPublish(input: ProductInput): Product {
        return shopPublishImpl(input)
    }

    @Throws(CoreException::class)
    override suspend fun shopRemove(productId: String) {
        return shopRemoveImpl(productId)
    }

    companion object

    // Frees the native account object once the handle is no longer referenced.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs at most through the cleaner. A zero handle means there is nothing to free, so no
         * native call is made.
         */
        override fun run() {
            if (handle == 0L) {
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_ralteno_core_fn_free_account(handle, status)
            // A failure while freeing is reported through the null handler, not as CoreException.
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }
}
