/*
 * Robolectric Compose tests for opening a shop from a chat's Sell entry and for the shop webapp's
 * bridge to the account. Each test gets fresh accounts in start(). sell() hosts the chat with
 * ShopEntry and returns a probe that turns true once the entry's dismiss callback runs, and
 * openButton() finds the button that opens the shop. The tests then check navigation, toasts and
 * ledger balances. The bridge test calls shopHandle directly and reads each reply from the last
 * JavaScript the shadow WebView evaluated.
 */
package org.ralteno.v2.ui.shop

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.CoreException
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.core.RalteNoCore
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.wallet.TwoAccounts
import org.ralteno.v2.ui.wallet.await
import org.ralteno.v2.ui.wallet.awaitText
import org.ralteno.v2.ui.wallet.host
import org.ralteno.v2.ui.wallet.str
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class ShopTest {
    /**
     * Hosts the composition in a bare ComponentActivity; the host, await and awaitText extensions
     * from the wallet rig all act on this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Rebuilt before every test, so each test starts with the funding that TwoAccounts writes to
     * the ledger.
     */
    private lateinit var t: TwoAccounts

    @Before fun start() {
        t = TwoAccounts()
    }

    /** Shows the chat's Sell entry over the chat; true once the entry has been dismissed. */
    private fun sell(nav: Navigator): () -> Boolean {
        // Captured by the returned lambda and set only by ShopEntry's dismiss callback.
        var done = false
        // Any top screen other than a chat is shown as its toString, so once navigation leaves the
        // chat, ShopEntry leaves the composition.
        rule.host(nav) { if (it is Screen.Chat) ShopEntry { done = true } else Text(it.toString()) }
        // Returns only after the open button's text is shown, so callers can click straight away.
        rule.awaitText(str(R.string.shop_open_button))
        return { done }
    }

    /**
     * The match is limited to a clickable node under a dialog, so a node with the same text
     * outside the dialog is not picked.
     */
    private fun openButton() = rule.onNode(hasText(str(R.string.shop_open_button)) and hasClickAction() and hasAnyAncestor(isDialog()))

    @Test
    fun aShopIsOpenedFromTheWalletAndItsWebappShown() {
        val nav = Navigator(listOf(Screen.Chat(t.chatA)))
        val done = sell(nav)
        // The opening message is formatted with the cost 0.01, a's wallet address and "1".
        rule.onNodeWithText(str(R.string.shop_open_message, "0.01", t.a.walletAddress(), "1")).assertExists()
        openButton().performClick()
        rule.await("shop") { nav.top is Screen.Shop }
        assertTrue(done())
        // The Shop screen must carry the appUrl that the account reports once the shop is open.
        assertEquals(runBlocking { t.a.shopInfo() }.appUrl, (nav.top as Screen.Shop).url)
        // a starts with 1 BNB, so 0.99 means exactly the 0.01 shown in the message was taken.
        assertEquals("0.99".toBigDecimal(), t.balance(t.a, "bnb"))
    }

    @Test
    fun aShopWhoseReadinessCannotBeReadClosesTheEntryWithTheOpeningNote() {
        // Once the shop is paid for, every readiness poll fails as on a lost connection.
        val core = RalteNo.core
        // Flips after the first successful shopOpen, so only the readiness reads that follow the
        // payment fail.
        var opened = false
        val flaky = object : RalteNoAccount by t.a {
            override suspend fun shopOpen() = t.a.shopOpen().also { opened = true }
            override suspend fun shopInfo() = if (opened) throw CoreException("timeout") else t.a.shopInfo()
        }
        // The core field is not public, so reflection swaps in a core whose account(t.aId) returns
        // the failing wrapper.
        val field = RalteNo::class.java.getDeclaredField("core").apply { isAccessible = true }
        // Every other account id still goes to the real core.
        field.set(RalteNo, object : RalteNoCore by core { override fun account(id: Int) = if (id == t.aId) flaky else core.account(id) })
        try {
            val done = sell(Navigator(listOf(Screen.Chat(t.chatA))))
            openButton().performClick()
            // Uses a 60-second limit, well above the default 20 seconds, because the entry closes
            // only after its readiness reads have failed.
            rule.await("entry closed", 60_000) { done() }
            assertEquals(str(R.string.shop_opening), ShadowToast.getTextOfLatestToast())
        } finally {
            // Restored in finally so that later tests get the real core even when an assertion
            // here fails.
            field.set(RalteNo, core)
        }
    }

    @Test
    fun withoutTheOpeningCostNoShopIsOpened() {
        // A new account whose address is not in the ledger file that TwoAccounts wrote, so it
        // holds no funds.
        val poor = runBlocking { RalteNo.core.addAccount(RalteNo.core.generateMnemonic(), RalteNo.core.nodes().first()) }
        // Activating it recomposes the hosted screen, because host keys the content on the active
        // account id.
        t.use(poor)
        val nav = Navigator(listOf(Screen.Chat(t.chatA)))
        sell(nav)
        openButton().performClick()
        rule.waitForIdle()
        assertEquals(str(R.string.shop_insufficient_balance), ShadowToast.getTextOfLatestToast())
        // RalteNo.account is now the unfunded account, and its shop must not be ready.
        assertFalse(runBlocking { RalteNo.account!!.shopInfo() }.ready)
        assertEquals(Screen.Chat(t.chatA), nav.top)
    }

    @Test
    fun theWebappPublishesAndRemovesAProductThroughTheBridge() {
        // Opens the shop through the account directly; only the bridge is under test here.
        val url = runBlocking { t.a.shopOpen() }.appUrl!!
        val host = Uri.parse(url).host!!
        val context = ApplicationProvider.getApplicationContext<Context>()
        val view = WebView(context)
        // single() fails if shopHandle is absent or overloaded; making it accessible lets the test
        // call it without its UI.
        val handle = Class.forName("org.ralteno.v2.ui.shop.ShopKt").declaredMethods.single { it.name == "shopHandle" }
            .apply { isAccessible = true }

        /** Posts [request] as the webapp does to the RalteNoShopAndroid listener; the reply script or null. */
        fun post(request: JSONObject, from: String = "https://$host", mainFrame: Boolean = true, waitMs: Long = 10_000): String? {
            // Snapshot of the last script, so only a script evaluated after this request counts as
            // its reply.
            val before = shadowOf(view).lastEvaluatedJavascript
            // The allowed hosts are the shop's host and the same host with "-open." changed to
            // "."; the other arguments follow shopHandle's parameter order, ending with the
            // origin, the main-frame flag and the raw request.
            handle.invoke(null, setOf(host, host.replace("-open.", ".")), context, mutableStateOf(CoroutineScope(Dispatchers.Main)),
                t.a, mutableStateOf(view), Uri.parse(from), mainFrame, request.toString())
            val deadline = System.currentTimeMillis() + waitMs
            while (System.currentTimeMillis() < deadline) {
                // Work posted to Dispatchers.Main runs only when the main looper is idled, so each
                // turn of the loop lets the handler make progress.
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(view).lastEvaluatedJavascript.takeIf { it != before }?.let { return it }
                Thread.sleep(10)
            }
            // null means no script was evaluated within waitMs; the refusal checks use 500 ms so
            // they fail fast.
            return null
        }

        val product = JSONObject().put("description", "Tea").put("originalPrice", 300).put("discountPrice", 250)
            .put("images", org.json.JSONArray().put("https://img.example/tea.png"))
        val published = post(JSONObject().put("id", 1).put("method", "publish").put("params", product))!!
        // The reply reads window.raltenoShopReply && window.raltenoShopReply(1, {...}, null), so
        // cutting after "(1, " and before the last ", null)" leaves the product JSON.
        val json = JSONObject(published.substringAfter("raltenoShopReply(1, ").substringBeforeLast(", null)"))
        assertEquals("Tea", json.getString("description"))
        assertEquals(250, json.getLong("discountPrice"))
        // The shop assigns the product's id, and the remove requests below send it back.
        val id = json.getString("id")

        // Neither another site nor a frame of the shop is answered.
        assertNull(post(JSONObject().put("id", 2).put("method", "remove").put("params", JSONObject().put("id", id)),
            from = "https://other.example", waitMs = 500))
        // The origin is the shop's own here, yet a request from a subframe still gets no reply.
        assertNull(post(JSONObject().put("id", 2).put("method", "remove").put("params", JSONObject().put("id", id)),
            mainFrame = false, waitMs = 500))

        // A successful remove replies with a null result and a null error, and the string id comes
        // back quoted.
        assertEquals("window.raltenoShopReply && window.raltenoShopReply(\"r\", null, null)",
            post(JSONObject().put("id", "r").put("method", "remove").put("params", JSONObject().put("id", id))))
        // Removing the same id a second time fails with unknown-product, which shows that the
        // first remove took effect.
        assertEquals("window.raltenoShopReply && window.raltenoShopReply(\"r2\", null, \"unknown-product\")",
            post(JSONObject().put("id", "r2").put("method", "remove").put("params", JSONObject().put("id", id))))
    }
}
