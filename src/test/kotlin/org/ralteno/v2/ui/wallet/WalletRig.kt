package org.ralteno.v2.ui.wallet

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.awaitCore
import org.ralteno.v2.ui.theme.RalteNoTheme

/* What the wallet, packet, square and shop tests share: two funded accounts of the app's core in one
 * chat, a host for the screens, and waits that let the compose clock and the core both move. */

typealias WalletRule = AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>

fun str(id: Int, vararg args: Any): String = ApplicationProvider.getApplicationContext<android.content.Context>().getString(id, *args)

/**
 * Two accounts of the core RalteNoApp started for this test, a 1:1 chat between them ([chatA] on
 * a's side, [chatB] on b's) and the stand-in's ledger funding a with 1 BNB and 100 USDT and b
 * with 0.1 BNB; a is the active account.
 */
class TwoAccounts {
    val aId: Int
    val bId: Int
    val a: RalteNoAccount
    val b: RalteNoAccount
    val chatA: Int
    val chatB: Int

    init {
        val core = awaitCore()
        aId = runBlocking { core.addAccount(core.generateMnemonic(), core.nodes().first()) }
        bId = runBlocking { core.addAccount(core.generateMnemonic(), core.nodes().first()) }
        a = core.account(aId)
        b = core.account(bId)
        b.start()
        File(RalteNo.dataDir(), "ledger-funds.txt").writeText(
            "${a.walletAddress()} bnb 1\n${a.walletAddress()} usdt 100\n${b.walletAddress()} bnb 0.1\n")
        chatB = runBlocking { b.acceptInvite(a.inviteLink()) }
        runBlocking { RalteNo.activate(aId) }
        chatA = a.chatForContact(a.contacts().single().id)
    }

    /** Makes the account [id] the active one; the hosted screen is composed anew for it. */
    fun use(id: Int) = runBlocking { RalteNo.activate(id) }

    fun balance(account: RalteNoAccount, token: String) =
        runBlocking { account.balances().single { it.tokenId == token }.amount!!.toBigDecimal() }
}

/** Shows the top of [nav] in the light theme through [route], composed anew for each top screen and
 *  active account. */
fun WalletRule.host(nav: Navigator, route: @Composable (Screen) -> Unit) = setContent {
    val account = RalteNo.accountId.collectAsState().value
    RalteNoTheme(false) {
        CompositionLocalProvider(LocalNav provides nav) {
            val top = nav.top
            key(account, top) { route(top) }
        }
    }
}

/** Lets the compose clock run (debounces, polls) while the core answers, until [condition] holds. */
fun WalletRule.await(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) {
            val roots = onAllNodes(isRoot())
            "timed out waiting for $what in\n" + List(roots.fetchSemanticsNodes().size) { roots[it].printToString() }.joinToString("\n")
        }
        mainClock.advanceTimeBy(100)
        waitForIdle()
        Thread.sleep(5)
    }
}

fun WalletRule.shown(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

fun WalletRule.awaitText(text: String, substring: Boolean = false) = await(text) { shown(text, substring) }
