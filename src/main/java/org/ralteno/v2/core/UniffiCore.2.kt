package org.ralteno.v2.core

import uniffi.ralteno_core.Event
import uniffi.ralteno_core.SystemMessage

// Runs a core call, turning the binding's error into the app's CoreException.
private inline fun <T> call(block: () -> T): T =
    try {
        block()
    } catch (e: uniffi.ralteno_core.CoreException) {
        // A binding error with no message becomes an empty string, and the original exception is
        // not kept as the cause.
        throw CoreException(e.message ?: "")
    }

/**
 * toInt() keeps only the low 32 bits, so an id above Int.MAX_VALUE turns negative.
 */
private fun uniffi.ralteno_core.AccountInfo.map() = AccountInfo(
    id.toInt(), address,
    account, name,
    avatarPath, node,
    bio, muted,
    tag, unread.toInt())

/**
 * Maps by position, so both enums must list the same constants in the same order. A reorder maps
 * to the wrong state, and an extra binding constant throws IndexOutOfBoundsException.
 */
private fun uniffi.ralteno_core.MessageState.map() = MessageState.entries[ordinal]

private fun uniffi.ralteno_core.MessageKind.map() = MessageKind.entries[ordinal]

/**
 * This is the reverse of the position mapping above, so it depends on the same ordering.
 */
private fun MessageKind.raw() = uniffi.ralteno_core.MessageKind.entries[ordinal]

private fun uniffi.ralteno_core.Contact.map() = Contact(
    id.toInt(), account,
    address, name,
    avatarPath, verified,
    bio, lastSeen,
    blocked)

private fun uniffi.ralteno_core.ChatSummary.map() = ChatSummary(
    id.toInt(), name,
    avatarPath, isGroup,
    lastText, lastTime,
    lastState?.map(), unread.toInt(),
    pinned, muted,
    draft, archived,
    isSelf, isDevice,
    isRequest, lastKind?.map(), lastFromMe,
    lastSeen, lastSender)

private fun uniffi.ralteno_core.Chat.map() = Chat(
    id.toInt(), name,
    avatarPath, isGroup,
    contactId?.toInt(), verified,
    isSelf, isDevice,
    isRequest, canSend,
    archived, pinned,
    muted, mutedUntil,
    ephemeralSeconds.toInt(), blocked,
    memberCount.toInt())

/**
 * A missing size, width, height or duration becomes 0, so callers cannot tell "absent" from zero.
 */
private fun uniffi.ralteno_core.Message.map() = Message(
    id.toInt(), chatId.toInt(),
    fromContact?.toInt(), senderName,
    text, time,
    state.map(), error,
    replyTo?.toInt(), kind.map(),
    filePath, fileName,
    mime, size?.toLong() ?: 0L,
    width?.toInt() ?: 0, height?.toInt() ?: 0,
    durationMs?.toLong() ?: 0L, vcard?.let {
        Vcard(it.name, it.account,
        it.address) },
    reactions.map {
        Reaction(it.emoji, it.count.toInt(),
        it.mine) }, forwarded,
    saved, originalId?.toInt(),
    expiresAt, system?.map(), download?.let { DownloadState.entries[it.ordinal] },
    packet?.map())

private fun uniffi.ralteno_core.Token.map() = Token(
    id, chainId.toLong(),
    chainName, symbol,
    address, decimals.toInt(),
    packets)

private fun uniffi.ralteno_core.Balance.map() = Balance(
    tokenId, amount)

private fun uniffi.ralteno_core.SendEstimate.map() = SendEstimate(
    amount, fee,
    feeSymbol, balance,
    max, error)

private fun uniffi.ralteno_core.PacketStatus.map() = PacketStatus(
    PacketState.entries[state.ordinal], claimedCount.toInt(),
    totalCount.toInt(), claimedAmount,
    myAmount, canClaim,
    canRefund, expiresAt,
    records.map {
        ClaimRecord(it.address, it.amount,
        it.contactId?.toInt(), it.me) },
    checkedAt)

private fun uniffi.ralteno_core.Packet.map() = Packet(
    PacketKind.entries[kind.ordinal], packetId,
    chainId.toLong(), tokenId,
    symbol, amount,
    count.toInt(), text,
    tx, creator,
    mine, status.map())

private fun uniffi.ralteno_core.ShopInfo.map() = ShopInfo(
    address, balance,
    openCost, ready,
    name, appUrl,
    shareUrl)

private fun uniffi.ralteno_core.ProxyInfo.map() = ProxyInfo(
    url, ProxyKind.entries[kind.ordinal],
    host, port.toInt())

private fun uniffi.ralteno_core.ProxySettings.map() = ProxySettings(
    enabled, active,
    proxies.map { it.map() })

private fun uniffi.ralteno_core.Product.map() = Product(
    id, description,
    originalPrice.toLong(), discountPrice.toLong(),
    images, createdAt)

/**
 * This when has no else, so every SystemMessage variant must be handled. The object cases match by
 * equality without "is".
 */
private fun SystemMessage.map(): SystemMsg = when (this) {
    is SystemMessage.TimerChanged -> SystemMsg.TimerChanged(seconds.toInt())
    is SystemMessage.GroupCreated -> SystemMsg.GroupCreated(name)
    is SystemMessage.GroupNameChanged -> SystemMsg.GroupNameChanged(name, oldName)
    SystemMessage.GroupAvatarChanged -> SystemMsg.GroupAvatarChanged
    is SystemMessage.MemberAdded -> SystemMsg.MemberAdded(contactId?.toInt(), name)
    is SystemMessage.MemberRemoved -> SystemMsg.MemberRemoved(contactId?.toInt(), name)
    SystemMessage.MemberLeft -> SystemMsg.MemberLeft
    is SystemMessage.PacketClaimed -> SystemMsg.PacketClaimed(
        claimer?.toInt(), owner?.toInt(),
        packetMsgId?.toInt())
}

private fun uniffi.ralteno_core.Notification.map() = Notification(
    accountId.toInt(), chatId.toInt(),
    msgId.toInt(), chatName,
    senderName, isGroup,
    kind.map(), text,
    reaction, muted,
    mention)

private fun uniffi.ralteno_core.FetchResult.map() = FetchResult(
    newMessages.toInt(), notifications.map { it.map() })

private fun uniffi.ralteno_core.Settings.map() = Settings(
    readReceipts, MediaQuality.entries[mediaQuality.ordinal],
    AutoDownload.entries[autoDownload.ordinal], deleteDeviceAfter?.toInt(),
    mentions)

/**
 * The sixth binding field is always passed as null from here.
 */
private fun Settings.raw() = uniffi.ralteno_core.Settings(
    readReceipts,
    uniffi.ralteno_core.MediaQuality.entries[mediaQuality.ordinal],
    uniffi.ralteno_core.AutoDownload.entries[autoDownload.ordinal],
    deleteDeviceAfter?.toUInt(),
    mentions,
    null
)

/**
 * This when has no else, so a new binding event variant stops compilation until it is mapped here.
 */
private fun Event.map(): CoreEvent = when (this) {
    is Event.ChatListChanged -> CoreEvent.ChatListChanged
    is Event.MessagesChanged -> CoreEvent.MessagesChanged(chatId.toInt())
    is Event.IncomingMessage -> CoreEvent.IncomingMessage(chatId.toInt(), msgId.toInt())
    is Event.MessageStateChanged -> CoreEvent.MessageStateChanged(chatId.toInt(), msgId.toInt())
    is Event.IncomingReaction -> CoreEvent.IncomingReaction(chatId.toInt(), msgId.toInt())
    is Event.ContactsChanged -> CoreEvent.ContactsChanged
    is Event.ConnectivityChanged -> CoreEvent.ConnectivityChanged
    is Event.Error -> CoreEvent.Error(message)
    is Event.Notification -> CoreEvent.Notify(notification.map())
    is Event.TransferProgress -> CoreEvent.TransferProgress(msgId.toInt(), done.toLong(), total.toLong())
}

/**
 * Negative ids wrap when converted, so -1 becomes 4294967295u.
 */
private fun List<Int>.raw(): List<UInt> = map { it.toUInt() }
