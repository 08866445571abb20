/*
 * Robolectric tests that launch MainActivity through ActivityScenario with a chosen intent and
 * follow the screens it shows. They cover onboarding with no account, the chat list and back
 * stack, intent extras that switch account and open a chat, an invite link in a VIEW intent, a
 * shared text, and the square tab with Tapekit's WebView. Screens are told apart by the matchers
 * in firstScreens and by the chat input's placeholder. Helpers wait for a node before acting on
 * it, since the composition appears only after the activity starts.
 */
package org.ralteno.v2

import android.content.Intent
import android.net.Uri
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.core.RalteNoCore
import org.ralteno.v2.stubs.ShadowServiceWorkerController
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.awaitCore
import org.ralteno.v2.ui.context
import org.ralteno.v2.ui.newAccount
import org.ralteno.v2.ui.str
import org.ralteno.v2.ui.square.TapekitHost
import org.ralteno.v2.ui.waitFor
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * The compose rule is empty because each test launches the activity itself.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var core: RalteNoCore

    // RalteNo is one object for the whole run, so its readiness is the first test's: wait for this test's core.
    @Before fun start() {
        core = awaitCore()
    }

    /**
     * Only the component is set, so the intent's action, data, type and extras reach MainActivity
     * as given.
     */
    private fun launch(intent: Intent = Intent()) =
        ActivityScenario.launch<MainActivity>(intent.setClass(context, MainActivity::class.java))

    /**
     * getValue throws for a screen without a matcher in firstScreens, which has only Welcome and
     * ChatList.
     */
    private fun shows(screen: Screen) = rule.waitFor(firstScreens.getValue(screen))

    /** A chat screen titled [name]: its title over the message field. */
    private fun showsChat(name: String) {
        // The message field's placeholder marks a chat screen, and the title check then tells
        // which chat it is.
        rule.waitFor(hasText(str(R.string.chat_input_placeholder)))
        rule.onNodeWithText(name).assertExists()
    }

    private fun tap(text: String) {
        rule.waitFor(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    @Test fun withNoAccountCreatingAProfileLeadsToTheChatList() {
        launch()
        rule.waitFor(firstScreens.getValue(Screen.Welcome))
        rule.onNode(firstScreens.getValue(Screen.Welcome)).performClick()
        // onNode fails unless exactly one node accepts text, which here is the profile name field.
        rule.onNode(hasSetTextAction()).performTextInput("Alice")
        rule.onNodeWithText(str(R.string.instant_onboarding_create)).performClick()
        // The flow then needs a tap on the copy-and-login button before the chat list shows.
        tap(str(R.string.wallet_copy_and_login))
        shows(Screen.ChatList)
    }

    @Test fun withAnAccountTheChatListShowsAndBackWalksTheStack() {
        val bob = newAccount("Bob", activate = false)
        newAccount("Alice")
        // The active Alice accepts Bob's invite, so her chat list holds a chat named Bob.
        runBlocking { RalteNo.account!!.acceptInvite(core.account(bob).inviteLink()) }
        launch()
        shows(Screen.ChatList)
        tap("Bob")
        showsChat("Bob")
        pressBack()
        shows(Screen.ChatList)
        // No message field remains, so the chat screen has left the stack.
        rule.onNodeWithText(str(R.string.chat_input_placeholder)).assertDoesNotExist()
    }

    @Test fun accountAndChatExtrasSwitchToThatAccountAndOpenTheChat() {
        val bob = newAccount("Bob", activate = false)
        val chat = runBlocking { core.account(bob).acceptInvite(core.account(newAccount("Alice")).inviteLink()) }
        // Bob's chat with Alice, opened through the OPEN_CHAT action, shows Alice as its title and
        // makes Bob the active account.
        val scenario = launch(Intent("org.ralteno.v2.OPEN_CHAT").putExtra("account", bob).putExtra("chat", chat))
        showsChat("Alice")
        assertEquals(bob, RalteNo.accountId.value)
        // Recreated, the activity keeps its stack and does not open the chat again.
        pressBack()
        shows(Screen.ChatList)
        scenario.recreate()
        shows(Screen.ChatList)
        rule.onNodeWithText(str(R.string.chat_input_placeholder)).assertDoesNotExist()
    }

    @Test fun anInviteLinkOfAnotherLocalAccountShowsTheScanResultAndOpensTheChat() {
        val dave = newAccount("Dave", activate = false)
        newAccount("Alice")
        // Dave is another local account, so his invite link arrives as the VIEW intent's data URI.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(core.account(dave).inviteLink())))
        rule.waitFor(hasText(str(R.string.ask_start_chat_with, "Dave")))
        tap(str(R.string.ok))
        showsChat("Dave")
    }

    @Test fun aSharedTextOpensTheSharePickerAndArrivesInThePickedChat() {
        val bob = newAccount("Bob", activate = false)
        newAccount("Alice")
        val chat = runBlocking { RalteNo.account!!.acceptInvite(core.account(bob).inviteLink()) }
        // A plain-text ACTION_SEND first opens the picker titled chat_share_with_title.
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words"))
        rule.waitFor(hasText(str(R.string.chat_share_with_title)))
        tap("Bob")
        tap(str(R.string.ok))
        showsChat("Bob")
        rule.waitFor(hasText("shared words"))
        // The core holds the text as the last message returned for the chat, not just as text on
        // screen.
        assertEquals("shared words", RalteNo.account!!.messages(chat, null, 10).last().text)
    }

    @Test fun theSquareTabOpensTheSquareWithTapekitStartedAndBackReturns() {
        newAccount("Alice")
        launch()
        shows(Screen.ChatList)
        rule.onNodeWithContentDescription(str(R.string.square_title)).performClick()
        rule.waitFor(hasText(str(R.string.v2_browser_placeholder)))
        // Tapekit's hidden WebView holds the host page; the service-worker client the app set refuses .tape requests.
        val kernel = TapekitHost::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(null) as WebView
        val page = context.assets.open("tapekit/host.html").bufferedReader().use { it.readText() }
        // The WebView was loaded through loadDataWithBaseURL with exactly the host.html asset.
        assertEquals(page, shadowOf(kernel).lastLoadDataWithBaseURL.data)
        // This is a minimal GET request for an https URL on a .tape host, not for the main frame.
        val tape = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://news.tape/")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The shadow controller keeps the ServiceWorkerClient the app set; the cast fails if that
        // shadow is not in use.
        val client = (ServiceWorkerController.getInstance() as ShadowServiceWorkerController.Controller).client!!
        // The client answers the .tape request with a 403 response rather than null.
        assertEquals(403, client.shouldInterceptRequest(tape)!!.statusCode)
        pressBack()
        shows(Screen.ChatList)
    }
}
