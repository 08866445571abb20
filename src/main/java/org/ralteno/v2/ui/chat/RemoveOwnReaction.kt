package org.ralteno.v2.ui.chat

import org.ralteno.v2.core.Message
import org.ralteno.v2.core.RalteNoAccount

suspend fun removeOwnReaction(account: RalteNoAccount, message: Message) {
    // Sends an empty reaction; failures are ignored.
    runCatching { account.react(message.id, "") }
}
