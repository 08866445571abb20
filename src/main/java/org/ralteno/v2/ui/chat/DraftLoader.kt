package org.ralteno.v2.ui.chat

import org.ralteno.v2.core.RalteNoAccount

/**
 * Looks up the stored draft for [chatId] among active and archived chats;
 * returns `""` when there is none.
 */
internal class DraftLoader(
    private val account: RalteNoAccount,
    private val chatId: Int,
) {
    /**
     * Active chats are searched first; a null draft or missing chat gives "".
     */
    suspend operator fun invoke(): String =
        (account.chats(null) + account.archivedChats())
            .firstOrNull { it.id == chatId }?.draft.orEmpty()
}
