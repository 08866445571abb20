/*
 * Names two backup protection kinds: Passphrase and RecoveryPhrase, without extra data.
 */
package org.ralteno.v2.core

enum class BackupProtection {
    Passphrase,

    RecoveryPhrase,
}
