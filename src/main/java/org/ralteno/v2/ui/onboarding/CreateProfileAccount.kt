/*
 * Creates an account from recovery words, passing a welcome string from resources. Any failure is
 * logged and written to the error state. The working flag is cleared afterwards.
 */
package org.ralteno.v2.ui.onboarding

import android.content.Context
import androidx.compose.runtime.MutableState
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.core.CoreException

/** Creates the account from the recovery words; a failure is shown through [error]. */
internal suspend fun createProfileAccount(
    words: String,
    context: Context,
    error: MutableState<String?>,
    working: MutableState<Boolean>,
) {
    runCatching { createAccount(words, context.getString(R.string.v2_device_welcome)) }
        .onFailure { e ->
            Logx.e("create account failed", e)
            // A CoreException's message is shown as it is; other throwables, or a null message,
            // fall back to toString.
            error.value = (e as? CoreException)?.message ?: e.toString()
        }
    // This runs after both success and failure, because runCatching catches everything thrown.
    working.value = false
}
