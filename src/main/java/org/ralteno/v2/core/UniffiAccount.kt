/*
 * Wraps the generated FFI Account handle behind the RalteNoAccount interface, so the rest of the
 * app works with Int ids, Long chain ids and its own model types. Each override forwards one call
 * to the held handle. Arguments are converted on the way in and results on the way out, either
 * through map()/raw() helpers or by building app data classes field by field. Core failures are
 * rethrown as the app's CoreException, either by the corecall helper at the bottom or by matching
 * inline try/catch blocks, and some calls have neither. The handle is the only state, and close()
 * ends its use.
 */
package org.ralteno.v2.core

import uniffi.ralteno_core.Account
import uniffi.ralteno_core.MediaKind

/**
 * Adapts the FFI Account to RalteNoAccount. Ids cross the boundary as UInt and come back as Int.
 * Int.toUInt reinterprets bits, so -1 reaches the core as 4294967295, and a returned id above
 * Int.MAX_VALUE comes back negative.
 */
internal class UniffiAccount(private val account: Account) : RalteNoAccount {

    override fun info(): AccountInfo = account.info().map()
    override suspend fun setProfile(name: String, avatarPath: String?) = corecall { account.setProfile(name, avatarPath) }
    override fun addDeviceMessage(text: String) {
        // Only the FFI CoreException is caught; any other throwable passes through untouched.
        try { account.addDeviceMessage(text) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    override suspend fun setBio(bio: String) = corecall { account.setBio(bio) }
    /**
     * Neither start nor stop is wrapped, so a failure here surfaces as the FFI exception type.
     */
    override fun start() = account.start()
    override fun stop() = account.stop()
    /**
     * A when used as an expression over the FFI enum must be exhaustive, so a new core
     * connectivity state fails compilation here until it is mapped.
     */
    override fun connectivity(): Connectivity = when (account.connectivity()) {
        uniffi.ralteno_core.Connectivity.NOT_CONNECTED -> Connectivity.NotConnected
        uniffi.ralteno_core.Connectivity.CONNECTING -> Connectivity.Connecting
        uniffi.ralteno_core.Connectivity.CONNECTED -> Connectivity.Connected
    }

    /**
     * A null query is forwarded as null; each returned summary is converted through its map()
     * helper.
     */
    override fun chats(query: String?): List<ChatSummary> = account.chats(query).map { it.map() }
    override fun archivedChats(): List<ChatSummary> = account.archivedChats().map { it.map() }
    override fun chat(chatId: Int): Chat {
        try { return account.chat(chatId.toUInt()).map() }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    /**
     * A null before stays null, while limit is reinterpreted like the ids, so a negative limit
     * reaches the core as a very large unsigned count rather than being rejected here.
     */
    override fun messages(chatId: Int, before: Int?, limit: Int): List<Message> =
        account.messages(chatId.toUInt(), before?.toUInt(), limit.toUInt()).map { it.map() }
    override fun message(msgId: Int): Message {
        try { return account.message(msgId.toUInt()).map() }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    override suspend fun sendText(chatId: Int, text: String, replyTo: Int?): Int =
        corecall { account.sendText(chatId.toUInt(), text, replyTo?.toUInt()).toInt() }
    /**
     * valueOf throws IllegalArgumentException when no FFI MediaKind shares the name. corecall
     * catches only the FFI CoreException, so that error escapes untranslated.
     */
    override suspend fun sendMedia(chatId: Int, kind: MessageKind, path: String, text: String, replyTo: Int?, durationMs: Int?): Int =
        corecall {
            // Core and FFI media kinds are matched by enum name.
            val k = MediaKind.valueOf(kind.raw().name)
            // durationMs and replyTo are reinterpreted as unsigned only when present; null stays
            // null.
            account.sendMedia(chatId.toUInt(), k, path, text, replyTo?.toUInt(), durationMs?.toUInt()).toInt()
        }

    override suspend fun sendVcard(chatId: Int, contactId: Int): Int =
        corecall { account.sendVcard(chatId.toUInt(), contactId.toUInt()).toInt() }

    /**
     * The braces give this override a Unit body, so whatever the FFI react call returns is
     * discarded.
     */
    override suspend fun react(msgId: Int, emoji: String) { corecall { account.react(msgId.toUInt(), emoji) } }
    /**
     * contactId is nullable in the FFI record and stays null after mapping, so a reaction can
     * carry a name and emoji without a contact id.
     */
    override fun messageReactions(msgId: Int): List<ReactionBy> =
        account.messageReactions(msgId.toUInt()).map { ReactionBy(it.contactId?.toInt(), it.name, it.emoji) }
    /**
     * The result is converted element by element. Its length and order are whatever the core
     * returns, with no check against msgIds here.
     */
    override suspend fun forward(msgIds: List<Int>, toChatId: Int): List<Int> =
        corecall { account.forward(msgIds.raw(), toChatId.toUInt()).map { it.toInt() } }
    /**
     * No translation wrapper here, so a core failure surfaces as the FFI exception type.
     */
    override fun deleteMessages(msgIds: List<Int>) = account.deleteMessages(msgIds.raw())
    override suspend fun resend(msgIds: List<Int>) = corecall { account.resend(msgIds.raw()) }
    override fun setSaved(msgId: Int, saved: Boolean) {
        try { account.setSaved(msgId.toUInt(), saved) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    override fun savedMessagesChat(): Int {
        try { return account.savedMessagesChat().toInt() }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    override fun markRead(chatId: Int) = account.markRead(chatId.toUInt())
    /**
     * A null text is forwarded unchanged.
     */
    override fun setDraft(chatId: Int, text: String?) = account.setDraft(chatId.toUInt(), text)
    override fun setPinned(chatId: Int, pinned: Boolean) {
        try { account.setPinned(chatId.toUInt(), pinned) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    /**
     * until is passed as a signed Long without conversion, unlike the ids, and null is forwarded
     * as null.
     */
    override fun mute(chatId: Int, until: Long?) {
        try { account.mute(chatId.toUInt(), until) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    override fun unmute(chatId: Int) {
        try { account.unmute(chatId.toUInt()) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    override fun setArchived(chatId: Int, archived: Boolean) {
        try { account.setArchived(chatId.toUInt(), archived) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    override fun deleteChat(chatId: Int) {
        try { account.deleteChat(chatId.toUInt()) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    override fun clearChat(chatId: Int) {
        try { account.clearChat(chatId.toUInt()) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    /**
     * Takes no chat id, so only the archived flag crosses the boundary.
     */
    override fun markAllRead(archived: Boolean) = account.markAllRead(archived)
    override fun acceptChat(chatId: Int) {
        try { account.acceptChat(chatId.toUInt()) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    /**
     * seconds is reinterpreted as unsigned, so a negative duration such as -1 reaches the core as
     * 4294967295.
     */
    override suspend fun setDisappearing(chatId: Int, seconds: Int) =
        corecall { account.setDisappearing(chatId.toUInt(), seconds.toUInt()) }
    /**
     * A null chatId is forwarded as null, so the search is not tied to one chat id here.
     */
    override fun searchMessages(chatId: Int?, query: String): List<Message> =
        account.searchMessages(chatId?.toUInt(), query).map { it.map() }
    /**
     * Each requested kind is converted with raw() before the call, and each returned message goes
     * through map().
     */
    override fun mediaMessages(chatId: Int, kinds: List<MessageKind>): List<Message> =
        account.mediaMessages(chatId.toUInt(), kinds.map { it.raw() }).map { it.map() }
    /**
     * The try is an expression here, so its string result is the value of the body.
     */
    override fun encryptionInfo(chatId: Int): String =
        try { account.encryptionInfo(chatId.toUInt()) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    override fun inviteLink(): String = account.inviteLink()
    override fun resetInvite() = account.resetInvite()
    override suspend fun acceptInvite(link: String): Int = corecall { account.acceptInvite(link).toInt() }

    override fun contacts(): List<Contact> = account.contacts().map { it.map() }
    override fun contact(contactId: Int): Contact {
        try { return account.contact(contactId.toUInt()).map() }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    /**
     * The parameter named account shadows the property, so this.account is needed to reach the FFI
     * handle. The string argument goes through unchanged.
     */
    override fun createChat(account: String, name: String): Int =
        try { this.account.createChat(account, name).toInt() }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    override fun chatForContact(contactId: Int): Int =
        try { account.chatForContact(contactId.toUInt()).toInt() }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    override fun setContactName(contactId: Int, name: String) {
        try { account.setContactName(contactId.toUInt(), name) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    override fun blockContact(contactId: Int) {
        try { account.blockContact(contactId.toUInt()) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    override fun unblockContact(contactId: Int) {
        try { account.unblockContact(contactId.toUInt()) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    override fun blockedContacts(): List<Contact> = account.blockedContacts().map { it.map() }

    // Groups.
    override suspend fun createGroup(name: String, avatarPath: String?, members: List<Int>): Int =
        corecall { account.createGroup(name, avatarPath, members.raw()).toInt() }
    /**
     * The whole body is one try expression, so a core failure while fetching the record is
     * translated before any GroupInfo is built.
     */
    override fun groupInfo(chatId: Int): GroupInfo = try {
        val g = account.groupInfo(chatId.toUInt())
        // Members are copied field by field. contactId may be null and stays null, while the
        // remaining member fields pass through as they are.
        GroupInfo(
            chatId = g.chatId.toInt(),
            name = g.name,
            avatarPath = g.avatarPath,
            members = g.members.map { GroupMember(it.contactId?.toInt(), it.name, it.account, it.address, it.avatarPath, it.admin) },
            isMember = g.isMember,
            isAdmin = g.isAdmin,
        )
    } catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    override fun sharedChats(contactId: Int): List<ChatSummary> =
        account.sharedChats(contactId.toUInt()).map { it.map() }
    override fun deleteContact(contactId: Int) {
        try { account.deleteContact(contactId.toUInt()) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    override fun maxAttachmentSize(): Long = account.maxAttachmentSize().toLong()
    override fun setFilesBackend(url: String) {
        // The interface name setFilesBackend maps onto setRelayFilesBackend on the core.
        try { account.setRelayFilesBackend(url) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    override fun download(msgId: Int) {
        try { account.download(msgId.toUInt()) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    override suspend fun setGroupName(chatId: Int, name: String) =
        corecall { account.setGroupName(chatId.toUInt(), name) }
    override suspend fun setGroupAvatar(chatId: Int, avatarPath: String?) =
        corecall { account.setGroupAvatar(chatId.toUInt(), avatarPath) }
    override suspend fun addGroupMembers(chatId: Int, contactIds: List<Int>) =
        corecall { account.addGroupMembers(chatId.toUInt(), contactIds.raw()) }
    override suspend fun removeGroupMember(chatId: Int, contactId: Int) =
        corecall { account.removeGroupMember(chatId.toUInt(), contactId.toUInt()) }
    override suspend fun leaveGroup(chatId: Int) = corecall { account.leaveGroup(chatId.toUInt()) }
    override fun groupInviteLink(chatId: Int): String =
        try { account.groupInviteLink(chatId.toUInt()) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    override fun resetGroupInvite(chatId: Int) {
        try { account.resetGroupInvite(chatId.toUInt()) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }
    /**
     * Unlike reactions, contactId is non-null here and always converted, and the delivery state
     * goes through its own map().
     */
    override fun messageDeliveries(msgId: Int): List<Delivery> =
        account.messageDeliveries(msgId.toUInt()).map { Delivery(it.contactId.toInt(), it.name, it.state.map(), it.error) }

    override fun settings(): Settings = account.settings().map()
    /**
     * Settings are converted with raw() as a whole, and no translation wrapper catches a core
     * failure.
     */
    override fun setSettings(settings: Settings) = account.setSettings(settings.raw())
    /**
     * seconds is reinterpreted as unsigned before the call, and the result is converted with
     * toInt.
     */
    override fun countMessagesOlderThan(seconds: Int): Int =
        account.countMessagesOlderThan(seconds.toUInt()).toInt()
    override fun setAccountMuted(muted: Boolean) = account.setAccountMuted(muted)
    override fun setAccountTag(tag: String) = account.setAccountTag(tag)
    override fun mnemonic(): String = account.mnemonic()
    /**
     * A null passphrase is forwarded unchanged, and the core's string result is returned as is.
     */
    override suspend fun exportBackup(destDir: String, passphrase: String?): String =
        corecall { account.exportBackup(destDir, passphrase) }
    override suspend fun fetchOnce(): FetchResult = corecall { account.fetchOnce().map() }

    override suspend fun sendPending() = corecall { account.sendPending() }

    // RalteNo Wallet.
    override fun walletAddress(): String = account.walletAddress()
    /**
     * Not wrapped in corecall, so failures here surface as the FFI exception type even though the
     * function is suspend.
     */
    override suspend fun balances(): List<Balance> = account.balances().map { it.map() }
    override suspend fun estimateSend(tokenId: String, to: String, amount: String): SendEstimate =
        corecall { account.estimateSend(tokenId, to, amount).map() }
    override suspend fun sendToken(tokenId: String, to: String, amount: String, confirmedFee: String): String =
        corecall { account.sendToken(tokenId, to, amount, confirmedFee) }
    /**
     * chainId is reinterpreted with toULong, so -1 reaches the core as 18446744073709551615. The
     * JSON strings are not parsed on this side.
     */
    override suspend fun dappRpc(chainId: Long, origin: String, method: String, paramsJson: String): String =
        corecall { account.dappRpc(chainId.toULong(), origin, method, paramsJson) }
    override suspend fun dappCheckTx(chainId: Long, origin: String, txJson: String): DappTx =
        corecall {
            // Inside run, the parameter chainId would shadow the record's field, so this.chainId
            // is needed to read the transaction's chain id. dataLen is narrowed with toInt, and
            // all other fields are passed positionally, so their order must match the DappTx
            // constructor.
            account.dappCheckTx(chainId.toULong(), origin, txJson)
                .run { DappTx(this.chainId.toLong(), chainName, to, toIsContract, value, symbol, dataLen.toInt(), selector, action, counterparty, from, token, tokenAmount, tokenSymbol, tokenKnown, unlimited, expiry, nft, rawAmount, extraData, danger, gas, fee, balance, ticket, error) }
        }
    /**
     * DappTx carries a ticket field; this call takes a ticket string and hands it to the core
     * unchanged, together with the confirmed fee.
     */
    override suspend fun dappSendTx(chainId: Long, txJson: String, confirmedFee: String, ticket: String): String =
        corecall { account.dappSendTx(chainId.toULong(), txJson, confirmedFee, ticket) }
    /**
     * Not wrapped, so core failures here are not translated; the record's four fields are copied
     * positionally into DappMessage.
     */
    override fun dappMessage(origin: String, raw: String): DappMessage =
        account.dappMessage(origin, raw).run { DappMessage(hex, text, blind, foreignSite) }
    override fun dappPersonalSign(messageHex: String): String =
        corecall { account.dappPersonalSign(messageHex) }
    override fun dappTypedData(chainId: Long, json: String, version: Int): DappTypedData =
        corecall {
            // this.chainId again selects the record field over the parameter, and it is placed
            // into DappTypedData without conversion, while version is reinterpreted as unsigned.
            account.dappTypedData(chainId.toULong(), json, version.toUInt())
                .run { DappTypedData(domainName, verifyingContract, this.chainId, primaryType, fields, danger, counterparty) }
        }
    override fun dappSignTypedData(chainId: Long, json: String, version: Int): String =
        corecall { account.dappSignTypedData(chainId.toULong(), json, version.toUInt()) }
    /**
     * The mapping into WalletTx also runs inside corecall, but only the FFI CoreException is
     * caught there.
     */
    override fun pendingSends(): List<WalletTx> = corecall {
        account.pendingSends().map { WalletTx(it.chainId.toLong(), it.tokenId, it.to, it.amount, it.txHash, it.createdAt, it.dapp) }
    }
    override suspend fun txStatus(chainId: Long, txHash: String): TxStatus = corecall {
        // Maps by ordinal, so TxStatus must list its entries in the same order as the FFI enum.
        // For example, the FFI value at ordinal 2 becomes TxStatus.entries[2] whatever its name.
        // An FFI value past the end throws IndexOutOfBoundsException, which corecall does not
        // catch.
        TxStatus.entries[account.txStatus(chainId.toULong(), txHash).ordinal]
    }
    override suspend fun estimatePacket(tokenId: String, amount: String, count: Int): SendEstimate =
        corecall { account.estimatePacket(tokenId, amount, count.toUInt()).map() }

    // RalteNo Wallet — in-chat sends.
    override suspend fun estimateTransfer(chatId: Int, tokenId: String, amount: String): SendEstimate =
        corecall { account.estimateTransfer(chatId.toUInt(), tokenId, amount).map() }
    /**
     * count and the ids are reinterpreted as unsigned, amount and confirmedFee stay strings, and
     * the returned value is converted with toInt.
     */
    override suspend fun sendRedPacket(chatId: Int, tokenId: String, amount: String, count: Int, greeting: String, confirmedFee: String): Int =
        corecall { account.sendRedPacket(chatId.toUInt(), tokenId, amount, count.toUInt(), greeting, confirmedFee).toInt() }
    override suspend fun sendTransfer(chatId: Int, tokenId: String, amount: String, note: String, confirmedFee: String): Int =
        corecall { account.sendTransfer(chatId.toUInt(), tokenId, amount, note, confirmedFee).toInt() }
    /**
     * The FFI status record is converted through its map() helper inside corecall.
     */
    override suspend fun packetStatus(msgId: Int): PacketStatus =
        corecall { account.packetStatus(msgId.toUInt()).map() }
    override suspend fun claimPacket(msgId: Int): String =
        corecall { account.claimPacket(msgId.toUInt()) }
    override suspend fun refundPacket(msgId: Int): String =
        corecall { account.refundPacket(msgId.toUInt()) }

    // In-chat shop.
    override suspend fun shopInfo(): ShopInfo = corecall { account.shopInfo().map() }
    override suspend fun shopOpen(): ShopInfo = corecall { account.shopOpen().map() }
    /**
     * The app ProductInput is rebuilt as the FFI record. Prices go through toULong, so a negative
     * price such as -1 reaches the core as 18446744073709551615.
     */
    override suspend fun shopPublish(input: ProductInput): Product =
        corecall { account.shopPublish(uniffi.ralteno_core.ProductInput(input.description, input.originalPrice.toULong(), input.discountPrice.toULong(), input.images)).map() }
    override suspend fun shopRemove(productId: String) = corecall { account.shopRemove(productId) }

    /**
     * close is not part of RalteNoAccount, so the owner of the concrete instance must call it
     * once the account is done with. No other method may be used afterwards, since every one
     * delegates to the closed FFI object.
     */
    fun close() = account.close()
}

// Rethrows FFI errors as the app's CoreException, keeping the message.
private inline fun <T> corecall(block: () -> T): T =
    try {
        // Because corecall is inline, the block runs in the caller's frame. Suspend overrides can
        // therefore call suspend code inside it, and plain overrides such as dappPersonalSign can
        // use it too.
        block()
    } catch (e: uniffi.ralteno_core.CoreException) {
        // Only the message survives, with a null message becoming an empty string; the FFI
        // exception is not attached as a cause.
        throw CoreException(e.message ?: "")
    }
