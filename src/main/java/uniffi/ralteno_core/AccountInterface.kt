/*
 * Declares the operations an account offers: chats, contacts, messages, groups, wallet transfers,
 * dapp requests, a shop and settings. Functions marked suspend must be called from a coroutine,
 * while the rest return directly. Chat, contact and message IDs are kotlin.UInt, and token amounts
 * and fees are passed as strings rather than numbers. Three send functions take a confirmedFee
 * that defaults to null, and each estimate function returns a SendEstimate.
 */
package uniffi.ralteno_core

public interface AccountInterface {
    
    public fun `acceptChat`(`chatId`: kotlin.UInt)
    
    public suspend fun `acceptInvite`(`link`: kotlin.String): kotlin.UInt
    
    public fun `addDeviceMessage`(`text`: kotlin.String): kotlin.UInt
    
    /**
     * Takes a list, so several contacts can be added in one suspending call.
     */
    public suspend fun `addGroupMembers`(`chatId`: kotlin.UInt, `contactIds`: List<kotlin.UInt>)
    
    public fun `archivedChats`(): List<ChatSummary>
    
    public suspend fun `balances`(): List<Balance>
    
    public fun `blockContact`(`contactId`: kotlin.UInt)
    
    public fun `blockedContacts`(): List<Contact>
    
    public fun `chat`(`chatId`: kotlin.UInt): Chat
    
    public fun `chatForContact`(`contactId`: kotlin.UInt): kotlin.UInt
    
    /**
     * query is nullable, so callers may pass null instead of a search string.
     */
    public fun `chats`(`query`: kotlin.String?): List<ChatSummary>
    
    public suspend fun `claimPacket`(`msgId`: kotlin.UInt): kotlin.String
    
    public fun `clearChat`(`chatId`: kotlin.UInt)
    
    public fun `connectivity`(): Connectivity
    
    public fun `contact`(`contactId`: kotlin.UInt): Contact
    
    public fun `contacts`(): List<Contact>
    
    /**
     * The age is given in whole seconds as an unsigned int, so a negative age cannot be passed.
     */
    public fun `countMessagesOlderThan`(`seconds`: kotlin.UInt): kotlin.UInt
    
    public fun `createChat`(`account`: kotlin.String, `name`: kotlin.String): kotlin.UInt
    
    /**
     * avatarPath may be null, members holds contact IDs, and the new ID comes back as a UInt.
     */
    public suspend fun `createGroup`(`name`: kotlin.String, `avatarPath`: kotlin.String?, `members`: List<kotlin.UInt>): kotlin.UInt
    
    /**
     * chainId is a ULong, wider than the UInt IDs used for chats and messages, and the transaction
     * arrives as a JSON string.
     */
    public suspend fun `dappCheckTx`(`chainId`: kotlin.ULong, `origin`: kotlin.String, `txJson`: kotlin.String): DappTx
    
    public fun `dappMessage`(`origin`: kotlin.String, `raw`: kotlin.String): DappMessage
    
    /**
     * Unlike the other dapp calls, it takes neither chainId nor origin, only the message hex
     * string, and it does not suspend.
     */
    public fun `dappPersonalSign`(`messageHex`: kotlin.String): kotlin.String
    
    public suspend fun `dappRpc`(`chainId`: kotlin.ULong, `origin`: kotlin.String, `method`: kotlin.String, `paramsJson`: kotlin.String): kotlin.String
    
    /**
     * Here confirmedFee is required and has no default, unlike sendToken, sendTransfer and
     * sendRedPacket, where it defaults to null.
     */
    public suspend fun `dappSendTx`(`chainId`: kotlin.ULong, `txJson`: kotlin.String, `confirmedFee`: kotlin.String, `ticketIn`: kotlin.String): kotlin.String
    
    /**
     * Takes the same chainId, json and version arguments as dappTypedData, so one set of values
     * serves both calls.
     */
    public fun `dappSignTypedData`(`chainId`: kotlin.ULong, `json`: kotlin.String, `version`: kotlin.UInt): kotlin.String
    
    public fun `dappTypedData`(`chainId`: kotlin.ULong, `json`: kotlin.String, `version`: kotlin.UInt): DappTypedData
    
    public fun `deleteChat`(`chatId`: kotlin.UInt)
    
    public fun `deleteContact`(`contactId`: kotlin.UInt)
    
    public fun `deleteMessages`(`msgIds`: List<kotlin.UInt>)
    
    public fun `download`(`msgId`: kotlin.UInt)
    
    public fun `encryptionInfo`(`chatId`: kotlin.UInt): kotlin.String
    
    /**
     * Takes the same tokenId, amount and count as sendRedPacket, but no chat ID.
     */
    public suspend fun `estimatePacket`(`tokenId`: kotlin.String, `amount`: kotlin.String, `count`: kotlin.UInt): SendEstimate
    
    /**
     * Takes the same tokenId, to and amount strings as sendToken.
     */
    public suspend fun `estimateSend`(`tokenId`: kotlin.String, `to`: kotlin.String, `amount`: kotlin.String): SendEstimate
    
    /**
     * Takes the same chatId, tokenId and amount as sendTransfer.
     */
    public suspend fun `estimateTransfer`(`chatId`: kotlin.UInt, `tokenId`: kotlin.String, `amount`: kotlin.String): SendEstimate
    
    /**
     * passphrase may be null, and the result is a string returned once the suspending call
     * completes.
     */
    public suspend fun `exportBackup`(`destDir`: kotlin.String, `passphrase`: kotlin.String?): kotlin.String
    
    public suspend fun `fetchOnce`(): FetchResult
    
    /**
     * Takes a whole batch of message IDs and one target chat, and returns a list of UInt.
     */
    public suspend fun `forward`(`msgIds`: List<kotlin.UInt>, `toChatId`: kotlin.UInt): List<kotlin.UInt>
    
    public fun `groupInfo`(`chatId`: kotlin.UInt): GroupInfo
    
    public fun `groupInviteLink`(`chatId`: kotlin.UInt): kotlin.String
    
    public fun `info`(): AccountInfo
    
    public fun `inviteLink`(): kotlin.String
    
    public suspend fun `leaveGroup`(`chatId`: kotlin.UInt)
    
    public fun `markAllRead`(`archived`: kotlin.Boolean)
    
    public fun `markRead`(`chatId`: kotlin.UInt)
    
    public fun `maxAttachmentSize`(): kotlin.ULong
    
    public fun `mediaMessages`(`chatId`: kotlin.UInt, `kinds`: List<MessageKind>): List<Message>
    
    public fun `message`(`msgId`: kotlin.UInt): Message
    
    public fun `messageDeliveries`(`msgId`: kotlin.UInt): List<Delivery>
    
    public fun `messageReactions`(`msgId`: kotlin.UInt): List<ReactionBy>
    
    /**
     * before may be null, and limit is unsigned, so a negative page size cannot be passed.
     */
    public fun `messages`(`chatId`: kotlin.UInt, `before`: kotlin.UInt?, `limit`: kotlin.UInt): List<Message>
    
    public fun `mnemonic`(): kotlin.String
    
    /**
     * until is a nullable signed Long, unlike the unsigned IDs, while unmute takes only the chat
     * ID.
     */
    public fun `mute`(`chatId`: kotlin.UInt, `until`: kotlin.Long?)
    
    public suspend fun `packetStatus`(`msgId`: kotlin.UInt): PacketStatus
    
    public fun `pendingSends`(): List<WalletTx>
    
    public suspend fun `react`(`msgId`: kotlin.UInt, `emoji`: kotlin.String)
    
    public suspend fun `refundPacket`(`msgId`: kotlin.UInt): kotlin.String
    
    public fun `relayFilesBackend`(): kotlin.String
    
    public suspend fun `removeGroupMember`(`chatId`: kotlin.UInt, `contactId`: kotlin.UInt)
    
    public suspend fun `resend`(`msgIds`: List<kotlin.UInt>)
    
    public fun `resetGroupInvite`(`chatId`: kotlin.UInt)
    
    public fun `resetInvite`()
    
    public fun `savedMessagesChat`(): kotlin.UInt
    
    /**
     * chatId is nullable here, so a search need not name a chat.
     */
    public fun `searchMessages`(`chatId`: kotlin.UInt?, `query`: kotlin.String): List<Message>
    
    /**
     * text, replyTo and durationMs are nullable, and durationMs is an unsigned count of
     * milliseconds.
     */
    public suspend fun `sendMedia`(`chatId`: kotlin.UInt, `kind`: MediaKind, `path`: kotlin.String, `text`: kotlin.String?, `replyTo`: kotlin.UInt?, `durationMs`: kotlin.UInt?): kotlin.UInt
    
    public suspend fun `sendPending`()
    
    /**
     * confirmedFee defaults to null, so callers may omit it, and count is unsigned.
     */
    public suspend fun `sendRedPacket`(`chatId`: kotlin.UInt, `tokenId`: kotlin.String, `amount`: kotlin.String, `count`: kotlin.UInt, `greeting`: kotlin.String, `confirmedFee`: kotlin.String? = null): kotlin.UInt
    
    public suspend fun `sendText`(`chatId`: kotlin.UInt, `text`: kotlin.String, `replyTo`: kotlin.UInt?): kotlin.UInt
    
    /**
     * Returns a String, whereas the chat-bound sendTransfer and sendRedPacket return a UInt.
     */
    public suspend fun `sendToken`(`tokenId`: kotlin.String, `to`: kotlin.String, `amount`: kotlin.String, `confirmedFee`: kotlin.String? = null): kotlin.String
    
    public suspend fun `sendTransfer`(`chatId`: kotlin.UInt, `tokenId`: kotlin.String, `amount`: kotlin.String, `note`: kotlin.String, `confirmedFee`: kotlin.String? = null): kotlin.UInt
    
    public suspend fun `sendVcard`(`chatId`: kotlin.UInt, `contactId`: kotlin.UInt): kotlin.UInt
    
    public fun `setAccountMuted`(`muted`: kotlin.Boolean)
    
    public fun `setAccountTag`(`tag`: kotlin.String)
    
    public fun `setArchived`(`chatId`: kotlin.UInt, `archived`: kotlin.Boolean)
    
    public suspend fun `setBio`(`bio`: kotlin.String)
    
    public fun `setContactName`(`contactId`: kotlin.UInt, `name`: kotlin.String)
    
    public suspend fun `setDisappearing`(`chatId`: kotlin.UInt, `seconds`: kotlin.UInt)
    
    /**
     * text is nullable, so null can be passed in place of draft text.
     */
    public fun `setDraft`(`chatId`: kotlin.UInt, `text`: kotlin.String?)
    
    public suspend fun `setGroupAvatar`(`chatId`: kotlin.UInt, `avatarPath`: kotlin.String?)
    
    public suspend fun `setGroupName`(`chatId`: kotlin.UInt, `name`: kotlin.String)
    
    public fun `setPinned`(`chatId`: kotlin.UInt, `pinned`: kotlin.Boolean)
    
    public suspend fun `setProfile`(`name`: kotlin.String, `avatarPath`: kotlin.String?)
    
    public fun `setRelayFilesBackend`(`url`: kotlin.String)
    
    public fun `setSaved`(`msgId`: kotlin.UInt, `saved`: kotlin.Boolean)
    
    /**
     * setSettings and settings pass the same Settings type in and out.
     */
    public fun `setSettings`(`settings`: Settings)
    
    public fun `settings`(): Settings
    
    public fun `sharedChats`(`contactId`: kotlin.UInt): List<ChatSummary>
    
    public suspend fun `shopInfo`(): ShopInfo
    
    public suspend fun `shopOpen`(): ShopInfo
    
    public suspend fun `shopPublish`(`input`: ProductInput): Product
    
    public suspend fun `shopRemove`(`productId`: kotlin.String)
    
    /**
     * start and stop are plain calls that neither suspend nor return a value.
     */
    public fun `start`()
    
    public fun `stop`()
    
    /**
     * Takes a chainId like the dapp calls, plus a transaction hash string.
     */
    public suspend fun `txStatus`(`chainId`: kotlin.ULong, `txHash`: kotlin.String): TxStatus
    
    public fun `unblockContact`(`contactId`: kotlin.UInt)
    
    public fun `unmute`(`chatId`: kotlin.UInt)
    
    public fun `walletAddress`(): kotlin.String
    
    /**
     * The empty companion object lets callers attach extension functions to the interface.
     */
    public companion object
    
}
