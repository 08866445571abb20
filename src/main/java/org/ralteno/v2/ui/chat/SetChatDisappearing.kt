/*
 * Calls setDisappearing with the chat and seconds; any failure is caught and toasted with its
 * message, or empty text.
 */
package org.ralteno.v2.ui.chat

import android.content.Context
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.common.toast

suspend fun setChatDisappearing(
    account: RalteNoAccount,
    chatId: Int,
    seconds: Int,
    context: Context
) {
    runCatching { account.setDisappearing(chatId, seconds) }
        .onFailure { error -> toast(context, error.message ?: "") }
}
