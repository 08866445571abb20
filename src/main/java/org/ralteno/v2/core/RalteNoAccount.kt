/*
 * Declares the operations one account exposes: chats and messages, groups and contacts, a token
 * wallet, dapp signing and a shop folder. Plain functions return directly, while suspend ones must
 * be called from a coroutine. Chats, messages and contacts are addressed by Int ids, chains by
 * Long ids, and token amounts and fees travel as strings. Each token send pairs with an estimate
 * that returns SendEstimate, and the send takes the accepted fee back as confirmedFee.
 */
package org.ralteno.v2.core

/** Per-account API from core. */
interface RalteNoAccount {
    fun info(): AccountInfo
    fun chats(query: String?): List<ChatSummary>
    fun archivedChats(): List<ChatSummary>
    fun chat(chatId: Int): Chat
    fun chatForContact(contactId: Int): Int
    fun savedMessagesChat(): Int
    fun message(msgId: Int): Message
    /**
     * before is nullable but limit is required, so the caller always bounds the page size while
     * the starting point is optional.
     */
    fun messages(chatId: Int, before: Int?, limit: Int): List<Message>
    /**
     * chatId is nullable, so one search call can be issued without naming a chat.
     */
    fun searchMessages(chatId: Int?, query: String): List<Message>
    fun sharedChats(contactId: Int): List<ChatSummary>
    fun inviteLink(): String
    fun resetInvite()
    fun groupInviteLink(chatId: Int): String
    fun resetGroupInvite(chatId: Int)
    fun groupInfo(chatId: Int): GroupInfo
    fun acceptChat(chatId: Int)
    suspend fun acceptInvite(link: String): Int
    fun createChat(account: String, name: String): Int
    fun markRead(chatId: Int)
    fun setArchived(chatId: Int, archived: Boolean)
    fun setPinned(chatId: Int, pinned: Boolean)
    fun deleteChat(chatId: Int)
    fun setDraft(chatId: Int, text: String?)
    fun clearChat(chatId: Int)
    fun markAllRead(archived: Boolean)
    fun countMessagesOlderThan(seconds: Int): Int
    fun deleteMessages(msgIds: List<Int>)

    suspend fun setDisappearing(chatId: Int, seconds: Int)
    fun walletAddress(): String
    suspend fun balances(): List<Balance>
    fun pendingSends(): List<WalletTx>
    suspend fun txStatus(chainId: Long, txHash: String): TxStatus
    fun maxAttachmentSize(): Long
    fun setFilesBackend(url: String)
    fun blockedContacts(): List<Contact>
    fun mediaMessages(chatId: Int, kinds: List<MessageKind>): List<Message>
    fun contact(contactId: Int): Contact
    fun connectivity(): Connectivity
    fun deleteContact(contactId: Int)
    fun messageReactions(msgId: Int): List<ReactionBy>
    fun messageDeliveries(msgId: Int): List<Delivery>
    fun contacts(): List<Contact>
    suspend fun setGroupAvatar(chatId: Int, avatarPath: String?)
    suspend fun createGroup(name: String, avatarPath: String?, members: List<Int>): Int
    suspend fun setProfile(name: String, avatarPath: String?)
    fun setAccountTag(tag: String)
    suspend fun setBio(bio: String)
    suspend fun addGroupMembers(chatId: Int, contactIds: List<Int>)
    suspend fun removeGroupMember(chatId: Int, contactId: Int)
    fun unblockContact(contactId: Int)

    fun blockContact(contactId: Int)
    suspend fun sendText(chatId: Int, text: String, replyTo: Int?): Int
    suspend fun react(msgId: Int, emoji: String)
    suspend fun forward(msgIds: List<Int>, toChatId: Int): List<Int>
    suspend fun resend(msgIds: List<Int>)
    /**
     * Unlike sendTransfer and sendRedPacket, which target a chat id and return an Int, this takes
     * a recipient string as to and returns a String.
     */
    suspend fun sendToken(tokenId: String, to: String, amount: String, confirmedFee: String): String
    suspend fun setGroupName(chatId: Int, name: String)

    /**
     * amount is a String and count an Int, the same as estimatePacket's parameters, so an estimate
     * can be taken with identical values before sending.
     */
    suspend fun sendRedPacket(chatId: Int, tokenId: String, amount: String, count: Int, greeting: String, confirmedFee: String): Int
    suspend fun estimatePacket(tokenId: String, amount: String, count: Int): SendEstimate
    suspend fun claimPacket(msgId: Int): String
    suspend fun refundPacket(msgId: Int): String
    suspend fun packetStatus(msgId: Int): PacketStatus

    suspend fun estimateTransfer(chatId: Int, tokenId: String, amount: String): SendEstimate
    suspend fun sendTransfer(chatId: Int, tokenId: String, amount: String, note: String, confirmedFee: String): Int
    suspend fun estimateSend(tokenId: String, to: String, amount: String): SendEstimate
    suspend fun sendPending()
    suspend fun leaveGroup(chatId: Int)
    /**
     * until is a nullable Long, so a mute can be set without an end value; unmute is a separate
     * call.
     */
    fun mute(chatId: Int, until: Long?)
    fun unmute(chatId: Int)
    fun setAccountMuted(muted: Boolean)
    suspend fun sendVcard(chatId: Int, contactId: Int): Int
    fun setContactName(contactId: Int, name: String)

    suspend fun sendMedia(chatId: Int, kind: MessageKind, path: String, text: String, replyTo: Int?, durationMs: Int?): Int
    suspend fun dappCheckTx(chainId: Long, origin: String, txJson: String): DappTx
    /**
     * Besides the caller's confirmed fee, this needs a ticket string, and it takes no origin,
     * unlike dappCheckTx.
     */
    suspend fun dappSendTx(chainId: Long, txJson: String, confirmedFee: String, ticket: String): String
    fun dappPersonalSign(messageHex: String): String
    fun dappTypedData(chainId: Long, json: String, version: Int): DappTypedData
    /**
     * Takes the same chainId, json and version as dappTypedData, so callers can pass one set of
     * values to both.
     */
    fun dappSignTypedData(chainId: Long, json: String, version: Int): String
    fun dappMessage(origin: String, raw: String): DappMessage

    suspend fun dappRpc(chainId: Long, origin: String, method: String, paramsJson: String): String

    fun setSaved(msgId: Int, saved: Boolean)
    fun encryptionInfo(chatId: Int): String
    fun addDeviceMessage(text: String)
    suspend fun exportBackup(destDir: String, passphrase: String?): String

    fun download(msgId: Int)
    fun start()
    fun stop()
    /**
     * fetchOnce suspends and returns a FetchResult, whereas start and stop are plain calls with no
     * result.
     */
    suspend fun fetchOnce(): FetchResult

    /** This account's secret phrase. */
    fun mnemonic(): String
    fun setSettings(settings: Settings)
    fun settings(): Settings
    /** Shop folder: balance, opening cost and readiness. */
    suspend fun shopInfo(): ShopInfo
    /**
     * Returns the same ShopInfo type as shopInfo, so callers can read ready from the result
     * without another query.
     */
    suspend fun shopOpen(): ShopInfo
    suspend fun shopPublish(input: ProductInput): Product
    suspend fun shopRemove(productId: String)
}
