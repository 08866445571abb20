/*
 * Declares the engine's operations: accounts keyed by UInt ids, proxy configuration, backups,
 * mnemonics and token lists. Only addAccount, fetchAll, importBackup and nodes are suspend
 * functions, so they must be called from a coroutine. Each proxy mutator (addProxy, removeProxy,
 * selectProxy, setProxyEnabled) returns a ProxySettings value, as proxySettings does.
 */
package uniffi.ralteno_core

/**
 * High-level engine handle.
 */
interface CoreInterface {
    
    fun account(`id`: UInt): Account?
    
    fun accounts(): List<AccountInfo>
    
    /**
     * Add a wallet from a mnemonic.
     */
    suspend fun addAccount(`mnemonic`: String, `node`: String?): UInt
    
    fun addProxy(`link`: String): ProxySettings
    
    /**
     * First address for a mnemonic.
     */
    fun addressForMnemonic(`mnemonic`: String): String
    
    fun backupProtection(`path`: String): BackupProtection
    
    suspend fun fetchAll(): FetchResult
    
    fun generateMnemonic(): String
    
    suspend fun importBackup(`path`: String, `secret`: String): UInt
    
    /**
     * Current attachment ceiling.
     */
    fun maxAttachmentSize(): ULong
    
    fun moveAccountToTop(`id`: UInt)
    
    suspend fun nodes(): List<String>
    
    fun parseProxy(`link`: String): ProxyInfo
    
    fun proxySettings(): ProxySettings
    
    fun removeAccount(`id`: UInt)
    
    fun removeProxy(`url`: String): ProxySettings
    
    fun selectAccount(`id`: UInt)
    
    fun selectProxy(`url`: String): ProxySettings
    
    /**
     * The result is nullable, so callers must handle a null id as well as a selected one.
     */
    fun selectedAccount(): UInt?
    
    fun setProxyEnabled(`enabled`: Boolean): ProxySettings
    
    fun walletTokens(): List<Token>
    
    companion object
}
