/*
 * Exercises the transfer and red packet screens. One account sends from its screen, then t.use
 * switches the active account so the other can claim, with toasts and USDT balances checked at
 * each end. show builds a Navigator from a screen stack and hosts it through route, which draws
 * only the packet screens and turns any other screen into its name as text, so tests can assert on
 * nav.top alone. Buttons are found by label and split into screen and dialog ones, because a
 * confirm dialog can repeat the screen's label. The fixed 360 by 800 dp window keeps layout and
 * scrolling the same on every run.
 */
package org.ralteno.v2.ui.packets

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.wallet.TwoAccounts
import org.ralteno.v2.ui.wallet.await
import org.ralteno.v2.ui.wallet.awaitText
import org.ralteno.v2.ui.wallet.host
import org.ralteno.v2.ui.wallet.shown
import org.ralteno.v2.ui.wallet.str
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class PacketsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Replaced with a fresh TwoAccounts before every test.
     */
    private lateinit var t: TwoAccounts

    @Before fun start() {
        t = TwoAccounts()
    }

    @Composable
    private fun route(screen: Screen) = when (screen) {
        is Screen.SendTransfer -> SendTransferScreen(screen.chatId)
        is Screen.SendRedPacket -> SendRedPacketScreen(screen.chatId)
        is Screen.TransferInfo -> TransferInfoScreen(screen.msgId)
        is Screen.RedPacketClaim -> RedPacketClaimScreen(screen.msgId)
        is Screen.RedPacketDetail -> RedPacketDetailScreen(screen.msgId)
        else -> Text(screen.toString())
    }

    /**
     * Returns the Navigator so a test can push, replace and read the top screen while it stays
     * hosted.
     */
    private fun show(vararg stack: Screen) = Navigator(stack.toList()).also { nav -> rule.host(nav) { route(it) } }

    /** The screen's (not a dialog's) clickable [text], scrolled into view where the screen scrolls. */
    private fun button(text: String): SemanticsNodeInteraction {
        val matcher = hasText(text) and hasClickAction() and !hasAnyAncestor(isDialog())
        val node = rule.onNode(matcher)
        // performScrollTo fails on a node with no scrollable ancestor, so it is called only when a
        // match sits inside a scrolling container.
        if (rule.onAllNodes(matcher and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) node.performScrollTo()
        return node
    }
    /**
     * Matches only inside a dialog, so a confirm button with the same label as the screen's button
     * is not ambiguous.
     */
    private fun dialogButton(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))
    /**
     * Text fields in semantics order. As the tests use them, the transfer screen has 0 for the
     * amount and 1 for the note, and the red packet screen has 0, 1 and 2 for the amount, the
     * share count and the greeting.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    private fun pickUsdt() {
        // The current asset's label opens the list, and the USDT entry is picked from it.
        rule.onNodeWithText("BNB (BNB Smart Chain)").performClick()
        rule.onNodeWithText("USDT (BNB Smart Chain)").performClick()
    }

    /**
     * Takes the last message of the given kind from what messages(chat, null, 50) returns; last
     * throws NoSuchElementException when none matches.
     */
    private fun lastPacket(account: RalteNoAccount, chat: Int, kind: MessageKind) =
        account.messages(chat, null, 50).last { it.kind == kind }.id

    @Test
    fun transferSentFromItsScreenIsClaimedByTheOtherAccount() {
        val nav = show(Screen.Chat(t.chatA), Screen.SendTransfer(t.chatA))
        // Waiting for the fee estimate to appear ensures the screen has loaded before input is
        // typed.
        rule.awaitText("~0.000105 BNB")
        pickUsdt()
        field(0).performTextInput("2.5")
        field(1).performTextInput("rent")
        // Sending is only tried once the quote shows the 100 USDT figure.
        rule.await("quote") { rule.shown("100 USDT", substring = true) }
        button(str(R.string.transfer_send_button)).performClick()
        dialogButton(str(R.string.transfer_send_button)).performClick()
        rule.await("sent") { nav.top == Screen.Chat(t.chatA) }
        assertEquals(str(R.string.transfer_send_success), ShadowToast.getTextOfLatestToast())
        // The USDT balance drops by exactly the 2.5 sent, from 100 to 97.5, so the fee estimated
        // in BNB is not taken from it.
        assertEquals("97.5".toBigDecimal(), t.balance(t.a, "usdt"))

        // From here the screens act for the account with bId.
        t.use(t.bId)
        // The receiving side has its own message for the transfer in its own chat, so the id is
        // looked up in chatB.
        nav.push(Screen.TransferInfo(lastPacket(t.b, t.chatB, MessageKind.Transfer)))
        rule.awaitText(str(R.string.transfer_waiting_for_you))
        rule.onNodeWithText("rent").assertExists()
        button(str(R.string.transfer_receive)).performClick()
        rule.awaitText(str(R.string.transfer_status_claimed_by_me))
        // The toast carries the claimed amount and symbol, 2.5 and USDT.
        assertEquals(str(R.string.transfer_claimed, "2.5", "USDT"), ShadowToast.getTextOfLatestToast())
        assertEquals("2.5".toBigDecimal(), t.balance(t.b, "usdt"))
    }

    @Test
    fun redPacketSentFromItsScreenIsClaimedAndBothSidesSeeTheClaimRecord() {
        val nav = show(Screen.Chat(t.chatA), Screen.SendRedPacket(t.chatA))
        rule.awaitText("~0.000105 BNB")
        pickUsdt()
        field(0).performTextInput("3")
        // The share count field already holds a value, so it is cleared before 2 is typed.
        field(1).performTextClearance()
        field(1).performTextInput("2")
        field(2).performTextInput("Hi all")
        rule.await("quote") { rule.shown("100 USDT", substring = true) }
        button(str(R.string.red_packet_send_button)).performClick()
        dialogButton(str(R.string.red_packet_confirm_send)).performClick()
        rule.await("sent") { nav.top == Screen.Chat(t.chatA) }
        // The sender's message id is kept so the detail screen can be reopened from the sender's
        // side later.
        val sent = lastPacket(t.a, t.chatA, MessageKind.RedPacket)

        t.use(t.bId)
        nav.push(Screen.RedPacketClaim(lastPacket(t.b, t.chatB, MessageKind.RedPacket)))
        rule.awaitText("Hi all")
        button(str(R.string.red_packet_open)).performClick()
        rule.awaitText(str(R.string.you_received))
        rule.await("detail") { nav.top is Screen.RedPacketDetail }
        // One of two shares opened, for 1.5 of the 3 USDT sent.
        rule.awaitText(str(R.string.red_packet_summary, 1, 2, "1.5 USDT", "3 USDT"))
        // The claimer sees its own claim row marked with the me suffix.
        rule.onNodeWithText(" " + str(R.string.red_packet_me_suffix)).assertExists()

        t.use(t.aId)
        // The detail is reopened for the sender's own message, with the sender's account active
        // again.
        nav.replace(Screen.RedPacketDetail(sent))
        rule.awaitText(str(R.string.red_packet_summary, 1, 2, "1.5 USDT", "3 USDT"))
        val b = t.b.walletAddress()
        // From the sender's side the claimer is shown by a shortened wallet address, its first six
        // and last four characters joined by "...", and without the me suffix.
        rule.onNodeWithText("${b.take(6)}...${b.takeLast(4)}").assertExists()
        rule.onNodeWithText(" " + str(R.string.red_packet_me_suffix)).assertDoesNotExist()
    }

    @Test
    fun anExpiredTransferIsRefundedToItsSender() {
        // Writing 1 to ledger-packet-ttl.txt and then sleeping 1,100 ms below lets the transfer
        // expire before its screen opens, so it shows the refund action.
        File(RalteNo.dataDir(), "ledger-packet-ttl.txt").writeText("1")
        // The transfer is sent through the account directly, with the fee from the estimate,
        // rather than through the UI.
        val fee = runBlocking { t.a.estimateTransfer(t.chatA, "usdt", "2").fee }
        val sent = runBlocking { t.a.sendTransfer(t.chatA, "usdt", "2", "", fee) }
        Thread.sleep(1_100)
        show(Screen.TransferInfo(sent))
        rule.awaitText(str(R.string.v2_refund))
        button(str(R.string.v2_refund)).performClick()
        rule.awaitText(str(R.string.v2_refund_confirm, "2", "USDT"))
        dialogButton(str(R.string.v2_refund)).performClick()
        rule.awaitText(str(R.string.v2_transfer_status_refunded))
        assertEquals(str(R.string.v2_refund_done), ShadowToast.getTextOfLatestToast())
        // After the refund the USDT balance is back at its starting 100.
        assertEquals("100".toBigDecimal(), t.balance(t.a, "usdt"))
    }

    @Test
    fun aRedPacketOfMoreSharesThanAllowedCannotBeSent() {
        show(Screen.SendRedPacket(t.chatA))
        rule.awaitText("~0.000105 BNB")
        field(0).performTextInput("0.5")
        field(1).performTextClearance()
        // Splitting 0.5 into 101 shares is expected to fail the share-count check, which shows an
        // error and disables sending rather than only warning.
        field(1).performTextInput("101")
        rule.awaitText(str(R.string.red_packet_invalid_count))
        button(str(R.string.red_packet_send_button)).assertIsNotEnabled()
    }
}
