/*
 * Adapts the UniFFI `Core` binding to the app's `RalteNoCore` interface. Most overrides forward to
 * one native call, convert unsigned ids to `Int`, and, where wrapped, rethrow the binding's
 * `CoreException` as the app's `CoreException` with its message. Native events arrive through the
 * `EventListener` built at construction, pass through `Event.map`, and reach `sink` with the
 * account id. Account handles are cached per id under a lock, so repeated `account()` calls share
 * one `UniffiAccount` until `removeAccount` closes it. The extension functions below copy binding
 * records field by field into app models and translate enums by ordinal, so both sides must
 * declare their constants in the same order.
 */
package org.ralteno.v2.core

import uniffi.ralteno_core.Core
import uniffi.ralteno_core.Event
import uniffi.ralteno_core.EventListener
import uniffi.ralteno_core.SystemMessage

/** UniFFI-backed [RalteNoCore]; events are mapped to [CoreEvent]. */
internal class UniffiCore(
    dataDir: String,
    sink: (Int, CoreEvent) -> Unit,
) : RalteNoCore {
    /**
     * Built once per instance; the listener handed in here is the only route by which native
     * events reach `sink`.
     */
    private val core = Core(
        dataDir,
        object : EventListener {
            override fun onEvent(accountId: UInt, event: Event) {
                // `toInt` keeps the bit pattern, so `7u` becomes `7` and a value above
                // `Int.MAX_VALUE` would wrap to a negative id; the event is converted before
                // `sink` sees it.
                sink(accountId.toInt(), event.map())
            }
        },
    )

    /**
     * Wrappers keyed by account id; every read and write happens inside `synchronized(accounts)`
     * in `account()` and `removeAccount()`.
     */
    private val accounts = mutableMapOf<Int, UniffiAccount>()

    override fun accounts(): List<AccountInfo> = core.accounts().map { it.map() }

    override fun selectedAccount(): Int? = core.selectedAccount()?.toInt()

    /**
     * The binding's error is caught and rethrown as the app's `CoreException` carrying its
     * message; later wrapped calls follow the same shape.
     */
    override fun selectAccount(id: Int) =
        try { core.selectAccount(id.toUInt()) } catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    override suspend fun nodes(): List<String> =
        try { core.nodes() } catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    override fun generateMnemonic(): String = core.generateMnemonic()

    override suspend fun addAccount(mnemonic: String, node: String?): Int =
        try { core.addAccount(mnemonic, node).toInt() }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    override fun removeAccount(id: Int) {
        try {
            // The cached wrapper is removed and closed before the native removal, so even if
            // `core.removeAccount` throws, the next `account(id)` goes back to the core instead of
            // returning the closed handle.
            synchronized(accounts) { accounts.remove(id)?.close() }
            core.removeAccount(id.toUInt())
        } catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }

    /**
     * Returns the cached wrapper if there is one, otherwise opens the native account and caches a
     * new wrapper; both steps run under one lock, so two threads asking for the same id get the
     * same instance.
     */
    override fun account(id: Int): RalteNoAccount {
        synchronized(accounts) {
            accounts[id]?.let { return it }
            // If the core rejects the id, nothing is cached and the failure surfaces as
            // `CoreException`.
            val uniffiAccount = try { core.account(id.toUInt()) }
            catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
            return UniffiAccount(uniffiAccount).also { accounts[id] = it }
        }
    }

    override fun addressForMnemonic(mnemonic: String): String =
        try { core.addressForMnemonic(mnemonic) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    override fun walletTokens(): List<Token> = core.walletTokens().map { it.map() }

    override fun moveAccountToTop(id: Int) =
        try { core.moveAccountToTop(id.toUInt()) }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    /**
     * Ordinal translation: the binding's constant at position n becomes
     * `BackupProtection.entries[n]`, so reordering either enum silently changes the result.
     */
    override fun backupProtection(path: String): BackupProtection =
        try { BackupProtection.entries[core.backupProtection(path).ordinal] }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    override suspend fun importBackup(path: String, secret: String): Int =
        try { core.importBackup(path, secret).toInt() }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    override suspend fun fetchAll(): FetchResult = core.fetchAll().map()

    override fun proxySettings(): ProxySettings = core.proxySettings().map()

    override fun parseProxy(link: String): ProxyInfo =
        try { core.parseProxy(link).map() }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    override fun addProxy(link: String): ProxySettings =
        try { core.addProxy(link).map() }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    override fun selectProxy(url: String): ProxySettings =
        try { core.selectProxy(url).map() }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    override fun removeProxy(url: String): ProxySettings =
        try { core.removeProxy(url).map() }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    override fun setProxyEnabled(enabled: Boolean): ProxySettings =
        try { core.setProxyEnabled(enabled).map() }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
}

// Runs a core call, turning the binding's error into the app's CoreException.
private inline fun <T> call(block: () -> T): T =
    try {
        block()
    } catch (e: uniffi.ralteno_core.CoreException) {
        throw CoreException(e.message ?: "")
    }

/**
 * Positional copy, so the argument order must match the `AccountInfo` constructor; `id` and
 * `unread` are narrowed to `Int`.
 */
internal fun uniffi.ralteno_core.AccountInfo.map() = AccountInfo(
    id.toInt(), address,
    account, name,
    avatarPath, node,
    bio, muted,
    tag, unread.toInt())

internal fun uniffi.ralteno_core.MessageState.map() = MessageState.entries[ordinal]

private fun uniffi.ralteno_core.MessageKind.map() = MessageKind.entries[ordinal]

/**
 * Inverse of the `MessageKind` mapping above, taking an app constant back to the binding constant
 * at the same ordinal.
 */
internal fun MessageKind.raw() = uniffi.ralteno_core.MessageKind.entries[ordinal]

internal fun uniffi.ralteno_core.Contact.map() = Contact(
    id.toInt(), account,
    address, name,
    avatarPath, verified,
    bio, lastSeen,
    blocked)

/**
 * `lastState` and `lastKind` stay `null` when the binding gives `null`; otherwise they go through
 * the ordinal mappings above.
 */
internal fun uniffi.ralteno_core.ChatSummary.map() = ChatSummary(
    id.toInt(), name,
    avatarPath, isGroup,
    lastText, lastTime,
    lastState?.map(), unread.toInt(),
    pinned, muted,
    draft, archived,
    isSelf, isDevice,
    isRequest, lastKind?.map(), lastFromMe,
    lastSeen, lastSender)

internal fun uniffi.ralteno_core.Chat.map() = Chat(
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
 * Absent media fields fall back to zero: a `null` size becomes `0L` and a missing width or height
 * becomes `0`, so zero and absent look the same downstream. `vcard`, `system` and `packet` stay
 * nullable.
 */
internal fun uniffi.ralteno_core.Message.map() = Message(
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

/**
 * `chainId` is widened to `Long` and `decimals` narrowed to `Int`; the nullable address passes
 * through unchanged.
 */
private fun uniffi.ralteno_core.Token.map() = Token(
    id, chainId.toLong(),
    chainName, symbol,
    address, decimals.toInt(),
    packets)

internal fun uniffi.ralteno_core.Balance.map() = Balance(
    tokenId, amount)

internal fun uniffi.ralteno_core.SendEstimate.map() = SendEstimate(
    amount, fee,
    feeSymbol, balance,
    max, error)

/**
 * `state` is translated by ordinal into `PacketState`, and each claim record keeps its optional
 * `contactId` as `Int?`.
 */
internal fun uniffi.ralteno_core.PacketStatus.map() = PacketStatus(
    PacketState.entries[state.ordinal], claimedCount.toInt(),
    totalCount.toInt(), claimedAmount,
    myAmount, canClaim,
    canRefund, expiresAt,
    records.map {
        ClaimRecord(it.address, it.amount,
        it.contactId?.toInt(), it.me) },
    checkedAt)

/**
 * Nests `PacketStatus.map`, so each mapped packet carries its full status snapshot.
 */
private fun uniffi.ralteno_core.Packet.map() = Packet(
    PacketKind.entries[kind.ordinal], packetId,
    chainId.toLong(), tokenId,
    symbol, amount,
    count.toInt(), text,
    tx, creator,
    mine, status.map())

internal fun uniffi.ralteno_core.ShopInfo.map() = ShopInfo(
    address, balance,
    openCost, ready,
    name, appUrl,
    shareUrl)

private fun uniffi.ralteno_core.ProxyInfo.map() = ProxyInfo(
    url, ProxyKind.entries[kind.ordinal],
    host, port.toInt())

/**
 * Each proxy goes through `ProxyInfo.map`, keeping list order.
 */
private fun uniffi.ralteno_core.ProxySettings.map() = ProxySettings(
    enabled, active,
    proxies.map { it.map() })

internal fun uniffi.ralteno_core.Product.map() = Product(
    id, description,
    originalPrice.toLong(), discountPrice.toLong(),
    images, createdAt)

/**
 * Exhaustive over the binding's `SystemMessage`. `GroupAvatarChanged` and `MemberLeft` are matched
 * as values without a type check, the other cases by type with their fields copied.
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

/**
 * Each notification is mapped through `Notification.map`, and `newMessages` is narrowed to `Int`.
 */
internal fun uniffi.ralteno_core.FetchResult.map() = FetchResult(
    newMessages.toInt(), notifications.map { it.map() })

internal fun uniffi.ralteno_core.Settings.map() = Settings(
    readReceipts, MediaQuality.entries[mediaQuality.ordinal],
    AutoDownload.entries[autoDownload.ordinal], deleteDeviceAfter?.toInt(),
    mentions)

/**
 * Reverses `Settings.map`: ordinals return to the binding's enums and `deleteDeviceAfter` to
 * `UInt`. For example, 3600 goes 3600u → 3600 → 3600u on a round trip.
 */
internal fun Settings.raw() = uniffi.ralteno_core.Settings(
    readReceipts,
    uniffi.ralteno_core.MediaQuality.entries[mediaQuality.ordinal],
    uniffi.ralteno_core.AutoDownload.entries[autoDownload.ordinal],
    deleteDeviceAfter?.toUInt(),
    mentions,
)

/**
 * Ids narrow to `Int` and transfer counters become `Long`, while `Notification` events reuse
 * `Notification.map`.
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
 * Converts app ids to `UInt` for binding calls; `toUInt` keeps the bits, so -1 would become
 * 4294967295u.
 */
internal fun List<Int>.raw(): List<UInt> = map { it.toUInt() }
