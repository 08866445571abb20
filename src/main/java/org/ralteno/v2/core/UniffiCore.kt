package org.ralteno.v2.core

import uniffi.ralteno_core.Core
import uniffi.ralteno_core.Event
import uniffi.ralteno_core.EventListener

/** UniFFI-backed [RalteNoCore]; events are mapped to [CoreEvent], and events without a mapping are dropped. */
internal class UniffiCore(
    dataDir: String,
    sink: (Int, CoreEvent) -> Unit,
) : RalteNoCore {
    private val core = Core(
        dataDir,
        object : EventListener {
            override fun onEvent(accountId: UInt, event: Event) {
                val mapped = event.map() ?: return
                // The account id comes in as a UInt. Values above Int.MAX_VALUE wrap to negative
                // Ints here and in selectedAccount.
                sink(accountId.toInt(), mapped)
            }
        },
    )

    /**
     * Cached wrappers keyed by account id. Every read and write happens while holding this map's
     * own lock.
     */
    private val accounts = mutableMapOf<Int, UniffiAccount>()

    override fun accounts(): List<AccountInfo> = core.accounts().map { it.map() }

    override fun selectedAccount(): Int? = core.selectedAccount()?.toInt()

    override fun selectAccount(id: Int) =
        try { core.selectAccount(id.toUInt()) } catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    override suspend fun nodes(): List<String> =
        try { core.nodes() } catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    override fun generateMnemonic(): String = core.generateMnemonic()

    override suspend fun addAccount(mnemonic: String, node: String): Int =
        try { core.addAccount(mnemonic, node).toInt() }
        catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }

    override fun removeAccount(id: Int) {
        try {
            // The cached wrapper is closed and dropped before the core removes the account, so
            // account(id) never hands out a closed wrapper. If the core call then fails, the
            // wrapper is already gone.
            synchronized(accounts) { accounts.remove(id)?.close() }
            core.removeAccount(id.toUInt())
        } catch (e: uniffi.ralteno_core.CoreException) { throw CoreException(e.message ?: "") }
    }

    override fun account(id: Int): RalteNoAccount {
        // Lookup and insert share one lock, so concurrent calls for one id get the same wrapper.
        synchronized(accounts) {
            accounts[id]?.let { return it }
            // A failed lookup caches nothing, so a later call retries the core.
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
