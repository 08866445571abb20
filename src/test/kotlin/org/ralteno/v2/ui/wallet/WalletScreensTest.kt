/*
 * Compose tests of the wallet card and the receive and withdraw screens, running over accounts
 * funded by TwoAccounts. show() stacks the tested screen over Settings, so popping it returns to
 * the card, and host composes each top screen anew. The tests check the displayed balances and
 * navigation, decode the receive QR code from a screenshot, read the clipboard, and follow a
 * withdrawal through to the resulting ledger balances.
 */
package org.ralteno.v2.ui.wallet

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.R
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.qr.decodeImage
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class WalletScreensTest {
    @get:Rule val rule = createAndroidComposeRule<androidx.activity.ComponentActivity>()
    private lateinit var accounts: TwoAccounts

    @Before fun start() {
        accounts = TwoAccounts()
    }

    private fun show(screen: Screen): Navigator {
        // Settings lies beneath, so a pop from the tested screen lands on the wallet card.
        val nav = Navigator(listOf(Screen.Settings, screen))
        rule.host(nav) {
            when (it) {
                Screen.Settings -> Column { WalletCard(Color.White) }
                Screen.Receive -> ReceiveScreen()
                Screen.Withdraw -> WithdrawScreen()
                else -> Text(it.toString())
            }
        }
        return nav
    }

    @Test
    fun walletCardShowsTheLedgerBalancesAndReachesReceiveAndWithdraw() {
        val nav = Navigator(listOf(Screen.Settings))
        rule.host(nav) { if (it == Screen.Settings) Column { WalletCard(Color.White) } else Text(it.toString()) }
        // 100 is a's USDT balance; waiting for it means the balances have loaded.
        rule.awaitText("100")
        rule.onNodeWithText("BNB Smart Chain").assertExists()
        rule.onNodeWithText("X Layer").assertExists()
        rule.onNodeWithText("OKB").assertExists()
        // 1 is a's BNB balance.
        rule.onNodeWithText("1").assertExists()

        rule.onNodeWithText(str(R.string.wallet_receive)).performClick()
        rule.await("receive") { nav.top == Screen.Receive }
        // Popping back to Settings recomposes the card, so the withdraw text is awaited again
        // before it is clicked.
        nav.pop()
        rule.awaitText(str(R.string.wallet_withdraw))
        rule.onNodeWithText(str(R.string.wallet_withdraw)).performClick()
        rule.await("withdraw") { nav.top == Screen.Withdraw }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun receiveShowsTheAddressAsTextAndQrAndCopiesIt() {
        show(Screen.Receive)
        val address = accounts.a.walletAddress()
        rule.awaitText(address)
        // What the screen shows, as a picked image would hold it.
        val screen = rule.activity.window.decorView
        // The decor view is drawn into a bitmap and saved as a PNG, so decodeImage reads it as it
        // would a picked image.
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        val file = File(rule.activity.cacheDir, "receive.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(address, decodeImage(rule.activity, Uri.fromFile(file)))
        rule.onNodeWithText(str(R.string.wallet_copy_address)).performClick()
        rule.awaitText(str(R.string.wallet_address_copied))
        val clipboard = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ClipboardManager::class.java)!!
        assertEquals(address, clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun withdrawRefusesMoreThanTheBalanceThenSendsWithTheQuotedFeeUntilConfirmed() {
        val nav = show(Screen.Withdraw)
        rule.awaitText(str(R.string.wallet_withdraw_confirm))
        val to = accounts.b.walletAddress()
        // The text fields are taken by order: the first is the address and the second is the
        // amount.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(to)
        // 2 BNB is more than a's 1 BNB, so the error shows and confirm is disabled.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("2")
        rule.awaitText(str(R.string.wallet_insufficient_balance))
        rule.onNodeWithText(str(R.string.wallet_withdraw_confirm)).assertIsNotEnabled()

        // Clearing first keeps the new input from being appended to "2".
        rule.onAllNodes(hasSetTextAction())[1].performTextClearance()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("0.25")
        // The quoted fee must appear before confirming is possible.
        rule.awaitText("~0.000105 BNB")
        rule.await("no error") { !rule.shown(str(R.string.wallet_insufficient_balance)) }
        // Scrolling first reaches the button even when it lies below the 800 dp screen.
        rule.onNodeWithText(str(R.string.wallet_withdraw_confirm)).assertIsEnabled().performScrollTo().performClick()
        rule.awaitText(str(R.string.wallet_withdraw_confirm_message, "0.25", "BNB", to))
        rule.onNodeWithText(str(R.string.ok)).performClick()

        rule.awaitText(str(R.string.v2_withdraw_submitted))
        rule.awaitText(str(R.string.transaction_success), substring = true)
        // b's 0.1 plus 0.25 gives 0.35, and a's 1 minus 0.25 minus the 0.000105 fee gives
        // 0.749895.
        assertEquals("0.35".toBigDecimal(), accounts.balance(accounts.b, "bnb"))
        assertEquals("0.749895".toBigDecimal(), accounts.balance(accounts.a, "bnb"))
        rule.onNodeWithText(str(R.string.ok)).performClick()
        // Confirming the result pops Withdraw, which returns the stack to Settings.
        rule.await("popped") { nav.top == Screen.Settings }
    }
}
