package org.ralteno.v2.ui.onboarding

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.ralteno.v2.R
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.SecondaryButton
import org.ralteno.v2.ui.common.copyToClipboard
import org.ralteno.v2.ui.common.toast

private fun readChooser(chooser: MutableState<Boolean>): Boolean = chooser.value

private fun writeChooser(chooser: MutableState<Boolean>, value: Boolean) {
    chooser.value = value
}

private fun readMoreOptions(moreOptions: MutableState<Boolean>): Boolean = moreOptions.value

private fun writeMoreOptions(moreOptions: MutableState<Boolean>, value: Boolean) {
    moreOptions.value = value
}

private fun readGenerating(generating: MutableState<Boolean>): Boolean = generating.value

private fun writeGenerating(generating: MutableState<Boolean>, value: Boolean) {
    generating.value = value
}

private fun readMnemonic(mnemonic: MutableState<String?>): String? = mnemonic.value

private fun writeMnemonic(mnemonic: MutableState<String?>, value: String?) {
    mnemonic.value = value
}

private fun readWorking(working: MutableState<Boolean>): Boolean = working.value

private fun writeWorking(working: MutableState<Boolean>, value: Boolean) {
    working.value = value
}

private fun readError(error: MutableState<String?>): String? = error.value

private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

// Requires a profile name before starting mnemonic generation.
private fun onGenerateClick(
    context: Context,
    scope: CoroutineScope,
    generating: MutableState<Boolean>,
    mnemonic: MutableState<String?>,
) {
    // A name made only of whitespace counts as missing.
    if (Draft.name.isBlank()) {
        toast(context, context.getString(R.string.please_enter_name))
    } else {
        // Generating is set synchronously, before the coroutine is scheduled, so the flag is
        // already true during the click handling itself.
        writeGenerating(generating, true)
        scope.launch { generateMnemonicJob(mnemonic, generating) }
    }
}

// "Alternative logins" entry: closes the options sheet and opens profile import.
@Composable
private fun MoreOptionsContent(
    nav: Navigator,
    moreOptions: MutableState<Boolean>,
) {
    // The click lambda is cached per nav only, so it keeps the moreOptions state object captured
    // on first composition even if a different one is passed later.
    SecondaryButton(
        stringResource(R.string.onboarding_alternative_logins),
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        remember(nav) {
            {
                // The sheet is closed before the push, so it is already hidden when the user comes
                // back from the import screen.
                writeMoreOptions(moreOptions, false)
                nav.push(Screen.ImportProfile)
            }
        },
    )
    Spacer(Modifier.height(16.dp))
}

// Copies the mnemonic, clears it from the screen and continues profile creation.
private fun onCopyMnemonicClick(
    context: Context,
    words: String,
    scope: CoroutineScope,
    mnemonic: MutableState<String?>,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    copyToClipboard(context, words, true)
    toast(context, context.getString(R.string.wallet_mnemonic_copied))
    // The mnemonic is cleared from screen state before the job starts, and the job gets its own
    // copy through words, so it never reads the cleared state.
    writeMnemonic(mnemonic, null)
    writeWorking(working, true)
    scope.launch { copyMnemonicJob(words, context, error, working) }
}

// Lower-cases the text and collapses every run of non-letters into a single space.
private fun normalizeMnemonic(text: String): String =
    text.lowercase(Locale.ROOT).replace(Regex("[^a-z]+"), " ").trim()
