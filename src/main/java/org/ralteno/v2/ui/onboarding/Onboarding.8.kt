package org.ralteno.v2.ui.onboarding

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.ProxySettings
import org.ralteno.v2.ui.common.toast

// ── Import ────────────────────────────────────────────────────────────────────

private fun importText(text: MutableState<String>) = text.value

private fun setImportText(text: MutableState<String>, s: String) {
    text.value = s
}

private fun isImportWorking(working: MutableState<Boolean>) = working.value

private fun setImportWorking(working: MutableState<Boolean>, v: Boolean) {
    working.value = v
}

private fun isImportInvalid(invalid: MutableState<Boolean>) = invalid.value

private fun setImportInvalid(invalid: MutableState<Boolean>, v: Boolean) {
    invalid.value = v
}

private fun importError(error: MutableState<String>) = error.value

private fun setImportError(error: MutableState<String>, s: String) {
    error.value = s
}

private fun importConfirm(confirm: MutableState<Pair<String, String>?>) = confirm.value

private fun setImportConfirm(
    confirm: MutableState<Pair<String, String>?>,
    v: Pair<String, String>?,
) {
    confirm.value = v
}

/** Checks the entered mnemonic (12 words) and, if valid, asks to confirm its derived address. */
private fun validateImport(
    context: Context,
    text: MutableState<String>,
    invalid: MutableState<Boolean>,
    confirmAddress: MutableState<Pair<String, String>?>,
    error: MutableState<String>,
) {
    // The normalized words, not the raw text, are what gets confirmed and later imported.
    val words = normalizeMnemonic(importText(text))
    when {
        // Empty input gets a toast rather than the invalid flag.
        words.isEmpty() -> toast(context, context.getString(R.string.wallet_enter_valid_mnemonic))
        // Only an exact count of 12 space-separated words is accepted; any other count flags the
        // input as invalid without attempting derivation.
        words.split(" ").size != 12 -> setImportInvalid(invalid, true)
        else ->
            runCatching { RalteNo.core.addressForMnemonic(words) }
                .onSuccess { address -> setImportConfirm(confirmAddress, words to address) }
                .onFailure {
                    // A failure with no message still produces the string, with an empty detail.
                    setImportError(
                        error,
                        context.getString(R.string.wallet_derive_failed, it.message ?: ""),
                    )
                }
    }
}

private fun startImport(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    context: Context,
    error: MutableState<String>,
    words: String,
): Job {
    // Working is set before launching, so it is already true when the coroutine starts.
    setImportWorking(working, true)
    return scope.launch { importProfile(words, context, error, working) }
}

private fun proxySettingsOf(proxy: State<ProxySettings>) = proxy.value

private fun resetAndImport(
    onImport: (String) -> Unit,
    words: String,
    confirmAddress: MutableState<Pair<String, String>?>,
) {
    // The confirmation is cleared before onImport runs, so it stays cleared even if onImport
    // throws.
    setImportConfirm(confirmAddress, null)
    onImport(words)
}
