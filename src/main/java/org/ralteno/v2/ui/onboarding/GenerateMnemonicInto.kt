/*
 * Generates recovery words on the Default dispatcher, stores them in the mnemonic state, then
 * clears the generating flag.
 */
package org.ralteno.v2.ui.onboarding

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.ralteno.v2.RalteNo

internal suspend fun generateMnemonicInto(mnemonic: MutableState<String?>, generating: MutableState<Boolean>) {
    val words = withContext(Dispatchers.Default) { RalteNo.core.generateMnemonic() }
    mnemonic.value = words
    generating.value = false
}
