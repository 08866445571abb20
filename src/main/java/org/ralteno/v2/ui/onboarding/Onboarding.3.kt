package org.ralteno.v2.ui.onboarding

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.ralteno.v2.core.BackupProtection
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.SecondaryButton
import org.ralteno.v2.ui.common.UnderlineField

// -- Welcome / backup import ------------------------------------------------------

/** Read the have-profile flag. */
private fun haveProfileValue(state: MutableState<Boolean>): Boolean = state.value

/** Write the have-profile flag. */
private fun setHaveProfile(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Read the staged backup. */
private fun backupValue(state: MutableState<Pair<String, BackupProtection>?>): Pair<String, BackupProtection>? = state.value

/** Write the staged backup. */
private fun setBackup(state: MutableState<Pair<String, BackupProtection>?>, value: Pair<String, BackupProtection>?) {
    state.value = value
}

/** Read the import-in-progress flag. */
private fun workingValue(state: MutableState<Boolean>): Boolean = state.value

/** Write the import-in-progress flag. */
private fun setWorking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Read the import error message. */
private fun errorValue(state: MutableState<String?>): String? = state.value

/** Write the import error message. */
private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

/** Called once the file manager returns a backup file. */
private fun onPickerResult(scope: CoroutineScope, context: Context, backup: MutableState<Pair<String, BackupProtection>?>, error: MutableState<String?>, uri: Uri?) {
    // A null uri means the picker closed without a file, so the staged backup and any earlier
    // error are left as they were.
    if (uri == null) return
    // readBackupFile is handed the backup and error states and reports through them; nothing is
    // returned to this caller.
    scope.launch {
        readBackupFile(context, uri, backup, error)
    }
}

/** Buttons for importing a profile from a recovery phrase or from a backup file. */
@Composable
private fun welcomeScreenContent(nav: Navigator, picker: ManagedActivityResultLauncher<Array<String>, Uri?>, haveProfile: MutableState<Boolean>) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SecondaryButton(stringResource(org.ralteno.v2.R.string.wallet_import_mnemonic), Modifier.fillMaxWidth(), {
            // Both import paths clear the have-profile flag before navigating or opening the
            // picker.
            setHaveProfile(haveProfile, false); nav.push(Screen.ImportProfile)
        })
        Spacer(Modifier.height(12.dp))
        SecondaryButton(stringResource(org.ralteno.v2.R.string.import_backup_title), Modifier.fillMaxWidth(), {
            setHaveProfile(haveProfile, false); picker.launch(arrayOf("*/*"))
        })
        Spacer(Modifier.height(16.dp))
    }
}

/** Read the secret (passphrase or recovery phrase) text. */
private fun secretValue(state: MutableState<String>): String = state.value

/** Write the secret (passphrase or recovery phrase) text. */
private fun setSecret(state: MutableState<String>, value: String) {
    state.value = value
}

/** Submit the secret to unlock/import the backup. */
private fun submitBackup(protection: BackupProtection, scope: CoroutineScope, secret: MutableState<String>, backup: MutableState<Pair<String, BackupProtection>?>, working: MutableState<Boolean>, path: String, error: MutableState<String?>) {
    // Only a recovery phrase goes through normalizeMnemonic; a passphrase is sent exactly as
    // typed.
    val bytes = if (protection == BackupProtection.RecoveryPhrase) normalizeMnemonic(secretValue(secret)) else secretValue(secret)
    // The staged backup is cleared and the working flag set before the coroutine launches, so both
    // are already updated when the import starts.
    setBackup(backup, null)
    setWorking(working, true)
    scope.launch {
        importBackupFile(path, bytes, error, working)
    }
}

/** Secret input; masks passphrases and gives recovery phrases several lines. */
@Composable
private fun secretField(protection: BackupProtection, secret: MutableState<String>) {
    val phrase = protection == BackupProtection.RecoveryPhrase
    UnderlineField(
        value = secretValue(secret),
        onValueChange = { setSecret(secret, it) },
        placeholder = stringResource(
            if (phrase) org.ralteno.v2.R.string.wallet_mnemonic_input_hint
            else org.ralteno.v2.R.string.password
        ),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 16.dp),
        password = protection == BackupProtection.Passphrase,
        minLines = if (phrase) 3 else 1,
        keyboardOptions = KeyboardOptions(keyboardType = if (protection == BackupProtection.Passphrase) KeyboardType.Password else KeyboardType.Text),
    )
}
