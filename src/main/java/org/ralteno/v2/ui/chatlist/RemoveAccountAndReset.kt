package org.ralteno.v2.ui.chatlist

import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.AccountInfo
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen

internal suspend fun removeAccountAndReset(
    account: AccountInfo,
    navigator: Navigator,
) {
    // Removal must finish first, so the null check below sees the state after removal.
    RalteNo.removeAccount(account.id)
    // with no active account left, go back to Welcome
    if (RalteNo.accountId.value == null) navigator.reset(Screen.Welcome)
}
