/*
 * Leaves a group chat, catching any failure and toasting its message, or empty text.
 */
package org.ralteno.v2.ui.chat

import android.content.Context
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.common.toast

suspend fun leaveChatGroup(account: RalteNoAccount, chatId: Int, context: Context) {
    runCatching { account.leaveGroup(chatId) }
        .onFailure { toast(context, it.message ?: "") }
}
