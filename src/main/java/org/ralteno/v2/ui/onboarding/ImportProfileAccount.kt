/*
 * Creates an account from imported recovery words. On success it shows a toast; on failure it logs
 * and writes a localized message to the error state. The working flag is cleared in either case.
 */
package org.ralteno.v2.ui.onboarding

import android.content.Context
import androidx.compose.runtime.MutableState
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.core.CoreException
import org.ralteno.v2.ui.common.toast

/** Creates the account from imported recovery words; a failure is shown through [error]. */
internal suspend fun importProfileAccount(
    words: String,
    context: Context,
    error: MutableState<String?>,
    working: MutableState<Boolean>,
) {
    runCatching { createAccount(words, context.getString(R.string.v2_device_welcome)) }
        .onSuccess {
            toast(context, context.getString(R.string.wallet_import_success))
        }
        .onFailure { e ->
            Logx.e("import account failed", e)
            // The cause text is inserted into the wallet_import_failed format string. A
            // CoreException with a null message, or any other throwable, supplies toString
            // instead.
            error.value = context.getString(
                R.string.wallet_import_failed,
                (e as? CoreException)?.message ?: e.toString(),
            )
        }
    working.value = false
}
