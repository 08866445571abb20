/*
 * Restores an account from a backup file and passphrase. On success it deletes the file and
 * activates the returned account id; on failure it reports the error. The working flag is cleared
 * either way.
 */
package org.ralteno.v2.ui.onboarding

import androidx.compose.runtime.MutableState
import java.io.File
import org.ralteno.v2.Logx
import org.ralteno.v2.RalteNo

internal suspend fun restoreWelcomeBackup(
    backupPath: String,
    passphrase: String,
    error: MutableState<String?>,
    working: MutableState<Boolean>,
) {
    runCatching { RalteNo.core.importBackup(backupPath, passphrase) }
        .onSuccess { id ->
            Logx.i("backup restored as account $id")
            File(backupPath).delete()
            RalteNo.activate(id)
        }
        .onFailure { e ->
            Logx.w("backup restore failed", e)
            // Falls back to toString when the throwable has no message.
            error.value = e.message ?: e.toString()
        }
    working.value = false
}
