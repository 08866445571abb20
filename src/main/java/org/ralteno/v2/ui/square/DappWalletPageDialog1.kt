package org.ralteno.v2.ui.square

import kotlinx.coroutines.CompletableDeferred

// 대화상자 응답을 기다렸다가, 아직 이 세대가 주인이면 주인을 비우고 결과(YES 여부)를 넘긴다.
internal class DappWalletPageDialog1(
    private val d: CompletableDeferred<Answer>,
    private val wallet: DappWallet,
    private val gen: Int,
    private val done: (Boolean) -> Unit,
) {
    suspend operator fun invoke() {
        val a = d.await()
        if (wallet.owner == gen) wallet.owner = null
        done(a == Answer.YES)
    }
}
