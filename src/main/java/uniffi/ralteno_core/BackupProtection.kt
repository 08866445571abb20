/*
 * Two-valued enum, PASSPHRASE or RECOVERY_PHRASE, with an empty companion.
 */
package uniffi.ralteno_core

public enum class BackupProtection {
    
    PASSPHRASE,
    RECOVERY_PHRASE;
    public companion object
}
