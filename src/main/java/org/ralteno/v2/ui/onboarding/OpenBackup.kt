/*
 * Imports a picked backup file on the IO dispatcher and asks the core which protection it has. On
 * success, backup receives the copied file's path and that protection; on failure, error receives
 * a message.
 */
package org.ralteno.v2.ui.onboarding

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.ralteno.v2.Logx
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.BackupProtection

internal suspend fun openBackup(
    context: Context,
    uri: Uri,
    backup: MutableState<Pair<String, BackupProtection>?>,
    error: MutableState<String?>,
) {
    runCatching {
        // Only the import runs on IO; the protection lookup then runs on the caller's dispatcher.
        val imported = withContext(Dispatchers.IO) { importWelcomeFile(context, uri) }
        val path = imported.path
        path to RalteNo.core.backupProtection(path)
    }.onSuccess { (path, protection) ->
        Logx.i("backup picked protection=$protection")
        backup.value = path to protection
    }.onFailure { e ->
        Logx.w("backup open failed", e)
        // Falls back to toString when the throwable has no message, so error is never set to null
        // here.
        error.value = e.message ?: e.toString()
    }
}
