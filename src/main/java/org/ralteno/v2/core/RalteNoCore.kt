package org.ralteno.v2.core

/** Root-level API: accounts, registry, transport. */
interface RalteNoCore {
    fun accounts(): List<AccountInfo>
    fun account(id: Int): RalteNoAccount

    // Account registry and derivation
    fun generateMnemonic(): String
    fun addressForMnemonic(mnemonic: String): String
    /** Adds an account from a mnemonic on the given node. */
    suspend fun addAccount(mnemonic: String, node: String?): Int

    fun removeAccount(id: Int)
    fun moveAccountToTop(id: Int)
    fun selectAccount(id: Int)
    /**
     * May return null, so callers must handle having no account selected.
     */
    fun selectedAccount(): Int?

    // Dispatcher and transport
    suspend fun fetchAll(): FetchResult
    suspend fun nodes(): List<String>

    // Application-wide wallet data
    fun walletTokens(): List<Token>

    // Backups
    suspend fun importBackup(path: String, secret: String): Int

    // Proxy configuration
    fun proxySettings(): ProxySettings
    /**
     * Each proxy mutator returns ProxySettings, so callers can use that result instead of calling
     * proxySettings() again.
     */
    fun setProxyEnabled(enabled: Boolean): ProxySettings
    fun addProxy(link: String): ProxySettings
    fun removeProxy(url: String): ProxySettings
    fun selectProxy(url: String): ProxySettings
    fun parseProxy(link: String): ProxyInfo
    fun backupProtection(path: String): BackupProtection
}
