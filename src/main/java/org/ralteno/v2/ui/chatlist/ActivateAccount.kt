/*
 * Suspends while RalteNo activates the account matching the given AccountInfo's id.
 */
package org.ralteno.v2.ui.chatlist

import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.AccountInfo

internal suspend fun activateAccount(account: AccountInfo) {
    RalteNo.activate(account.id)
}
