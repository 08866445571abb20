/*
 * Passes the chat and contact id to sendVcard, returning its Int.
 */
package org.ralteno.v2.ui.chat

import org.ralteno.v2.core.Contact
import org.ralteno.v2.core.RalteNoAccount

suspend fun sendContactCard(account: RalteNoAccount, chatId: Int, contact: Contact): Int =
    account.sendVcard(chatId, contact.id)
