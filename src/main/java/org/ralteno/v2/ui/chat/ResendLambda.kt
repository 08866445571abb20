package org.ralteno.v2.ui.chat

import android.content.Context
import org.ralteno.v2.core.Message
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.common.toast

/** Resends the selected messages by id; shows a toast on failure. */
internal class ResendLambda(
    private val account: RalteNoAccount,
    private val sel: List<Message>,
    private val context: Context,
) {
    suspend operator fun invoke() {
        runCatching {
            // All selected ids go in one call; a failure without message shows an empty toast.
            account.resend(sel.map { it.id })
        }.onFailure { e ->
            toast(context, e.message ?: "")
        }
    }
}
