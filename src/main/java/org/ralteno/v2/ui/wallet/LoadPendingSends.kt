package org.ralteno.v2.ui.wallet

import org.ralteno.v2.Logx
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.core.WalletTx

/** The account's pending sends, or an empty list when the lookup fails. */
internal suspend fun loadPendingSends(account: RalteNoAccount): List<WalletTx> =
    runCatching { account.pendingSends() }
        .onFailure { Logx.w("pending sends failed", it) }
        .getOrElse { emptyList() }
