package org.ralteno.v2.ui.wallet

import org.ralteno.v2.Logx
import org.ralteno.v2.core.Balance
import org.ralteno.v2.core.RalteNoAccount

/** The account's balances, or null when the lookup fails; failures are only logged. */
internal suspend fun loadBalances(account: RalteNoAccount): List<Balance>? =
    runCatching { account.balances() }
        .onFailure { Logx.w("balances failed", it) }
        .getOrNull()
