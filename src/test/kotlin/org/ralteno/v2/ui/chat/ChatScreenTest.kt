/*
 * Drives the chat screen through the app's Screen-to-composable mapping, with Alice and Bob on the
 * core that RalteNo opens for each test. setUp waits for that core, creates both accounts, makes
 * Alice active and joins the two by Bob's invite. Each test then seeds messages through the core
 * accounts, opens the screen with open(), acts on semantics nodes, and checks the outcome on both
 * sides through core calls. Toolbar icons carry no label, so buttons() reaches them by index.
 * Every wait goes through rule.await, which pumps the main looper so that screen work resumed on
 * Dispatchers.Main runs.
 */
package org.ralteno.v2.ui.chat

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.ComposableSingletonsMainActivity
import org.ralteno.v2.Prefs
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.AutoDownload
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.core.MessageState
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.notify.Notifier
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.await
import org.ralteno.v2.ui.awaitCore
import org.ralteno.v2.ui.theme.RalteNoTheme
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** ChatScreen as the app routes to it, over the core stand-in with Alice (active) and Bob in one chat. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the timer dialog does not fit the default one
class ChatScreenTest {
    /**
     * The host activity also supplies cacheDir for picked files, the window that gets drawn, and
     * the NotificationManager.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var alice: RalteNoAccount
    private lateinit var bob: RalteNoAccount
    private var aliceId = 0
    private var chat = 0

    @Before
    fun setUp() = runBlocking {
        // awaitCore leaves no account active, so Alice is activated only after both accounts
        // exist.
        awaitCore()
        aliceId = account("Alice")
        alice = RalteNo.core.account(aliceId)
        bob = RalteNo.core.account(account("Bob"))
        RalteNo.activate(aliceId)
        chat = alice.acceptInvite(bob.inviteLink())
    }

    private suspend fun account(name: String): Int {
        val core = RalteNo.core
        // Each account gets a fresh mnemonic, the first node, a profile name and a files backend,
        // and is then started.
        val id = core.addAccount(core.generateMnemonic(), core.nodes().first())
        core.account(id).setProfile(name, "")
        core.account(id).setFilesBackend("https://backend.example")
        core.account(id).start()
        return id
    }

    /**
     * Bob's chat with Alice is his only chat that is neither self, device nor group; the group
     * test relies on the isGroup filter here.
     */
    private val bobChat get() = bob.chats(null).single { !it.isSelf && !it.isDevice && !it.isGroup }.id

    /**
     * Returns the new message's id on Bob's side.
     */
    private fun bobWrites(text: String) = runBlocking { bob.sendText(bobChat, text, null) }

    /**
     * Draws the top of [stack] when it is a chat, through the app's Screen → composable mapping,
     * and waits for the chat to show (its toolbar).
     */
    private fun open(vararg stack: Screen): Navigator {
        val nav = Navigator(stack.toList())
        rule.setContent {
            RalteNoTheme(false) {
                CompositionLocalProvider(LocalNav provides nav) {
                    val top = nav.top
                    // key(top) rebuilds the content when the top screen changes, so a chat opened
                    // again starts with fresh remembered state. A top that is not a chat, as after
                    // a pop, shows nothing.
                    key(top) { if (top is Screen.Chat) ComposableSingletonsMainActivity.screenContent(top) }
                }
            }
        }
        // The toolbar buttons appearing shows that the chat has been composed.
        rule.await { buttons().fetchSemanticsNodes().isNotEmpty() }
        return nav
    }

    private fun waitFor(text: String) = rule.await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) = rule.await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun waitTrue(check: () -> Boolean) = rule.await { check() }
    /**
     * A long press selects the message, and the toolbar then holds the selection actions that the
     * tests click by index.
     */
    private fun longPress(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }
    private fun input() = rule.onNode(hasSetTextAction())
    /** Icon buttons of the toolbar in order (they carry no label). */
    private fun buttons() = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    @Test
    fun opensAtTheUnreadMessagesPagesOlderOnesAndMarksTheChatRead() {
        // 130 unread messages. With the newest 100 loaded (m31 to m130), the first unread message
        // on screen is m31.
        runBlocking { repeat(130) { bob.sendText(bobChat, "m${it + 1}", null) } }
        open(Screen.ChatList, Screen.Chat(chat))

        waitFor("New messages")
        rule.onNodeWithText("m31").assertIsDisplayed()
        // Showing the unread messages marks the chat read in the core.
        waitTrue { alice.chats(null).single { it.id == chat }.unread == 0 }
        // Opening at the top loads the older page; the list keeps its place, and m1 is above it.
        val list = rule.onNode(hasScrollToIndexAction())
        // The older page loads as the list is scrolled, so the test scrolls to the top again until
        // m1 appears.
        rule.await {
            list.performScrollToIndex(0)
            rule.onAllNodesWithText("m1").fetchSemanticsNodes().isNotEmpty()
        }
        // Every message was sent today, so the top of the list shows the Today header.
        rule.onNodeWithText("Today").assertIsDisplayed()
    }

    @Test
    fun aTextIsSentAndDeliveredButABlankOneIsNot() {
        // With enterSends set, the IME action sends the text; three spaces must send nothing.
        Prefs.enterSends = true
        open(Screen.Chat(chat))

        input().performTextInput("   ")
        input().performImeAction()
        rule.waitForIdle()
        assertTrue(runBlocking { alice.messages(chat, null, 10) }.isEmpty())

        input().performTextInput("hello bob")
        rule.onNodeWithContentDescription("Send").performClick()
        waitFor("hello bob")
        val sent = alice.messages(chat, null, 10).single()
        assertEquals("hello bob", sent.text)
        // Bob is on the same core, so the message is Delivered.
        assertEquals(MessageState.Delivered, sent.state)
        assertEquals(listOf("hello bob"), bob.messages(bobChat, null, 10).map { it.text })
    }

    @Test
    fun aSwipedMessageIsAnsweredWithItsQuote() {
        bobWrites("coffee?")
        open(Screen.Chat(chat))
        waitFor("coffee?")

        // A 300 px swipe to the right starts a reply to the message.
        rule.onNodeWithText("coffee?").performTouchInput { swipeRight(startX = left, endX = left + 300f) }
        rule.onAllNodesWithText("coffee?").assertCountEquals(2) // bubble and reply strip
        input().performTextInput("yes")
        rule.onNodeWithContentDescription("Send").performClick()
        waitFor("yes")

        rule.onAllNodesWithText("coffee?").assertCountEquals(2) // bubble and quote
        val got = bob.messages(bobChat, null, 10)
        assertEquals("yes", got.last().text)
        // On Bob's side, the answer's replyTo is his coffee? message, the oldest in the chat.
        assertEquals(got.first().id, got.last().replyTo)
    }

    @Test
    fun tappingAQuoteJumpsToTheQuotedMessage() {
        // coffee?, 120 fillers and a reply quoting it make 122 messages. With 100 loaded, coffee?
        // and f1 to f21 are outside the list.
        runBlocking {
            val coffee = bob.sendText(bobChat, "coffee?", null)
            repeat(120) { bob.sendText(bobChat, "f${it + 1}", null) }
            bob.sendText(bobChat, "about the coffee", coffee)
        }
        // With nothing unread, the chat opens at the newest messages.
        alice.markRead(chat)
        open(Screen.Chat(chat))
        waitFor("about the coffee")
        // The quoted message is older than the loaded 100: the quote reads it from the core.
        waitFor("coffee?")
        assertTrue(rule.onAllNodesWithText("f1").fetchSemanticsNodes().isEmpty())

        // The jump loads it, brings it on screen and highlights it for two seconds of the clock.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("coffee?").performClick()
        // Bubbles take long presses (see longPress), so this matcher picks a bubble over the quote
        // with the same text.
        val bubble = { text: String -> rule.onNode(hasText(text) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)) }
        val screen = rule.activity.window.decorView
        rule.await {
            rule.mainClock.advanceTimeByFrame()
            // The window is drawn into a bitmap on each frame. A pixel 4 px inside each bubble's
            // right edge, at mid-height, gives that bubble's colour.
            val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
            val edge = { text: String -> bubble(text).fetchSemanticsNode().boundsInWindow.let { shot.getPixel(it.right.toInt() - 4, it.center.y.toInt()) } }
            // coffee? and f1 are both Bob's messages, so their colours differ only while coffee?
            // is highlighted.
            listOf("coffee?", "f1").all { bubble(it).isDisplayed() } && edge("coffee?") != edge("f1")
        }
    }

    @Test
    fun reactionsShowAndTheOwnOneIsRemovedFromTheirList() {
        runBlocking {
            // Bob reacts to his newest message, which is his copy of hello, and Alice reacts too,
            // for a count of 2.
            val hello = alice.sendText(chat, "hello", null)
            bob.react(bob.messages(bobChat, null, 1).single().id, "👍")
            alice.react(hello, "👍")
        }
        open(Screen.Chat(chat))
        waitFor("👍 2")

        rule.onNodeWithText("👍 2").performClick()
        // The reaction list shows Alice's own entry as Me beside Bob. Tapping Me removes her
        // reaction, which leaves a bare 👍.
        waitFor("Me")
        rule.onNode(hasText("Bob") and hasAnyAncestor(isDialog())).assertIsDisplayed()
        rule.onNodeWithText("Me").performClick()
        waitFor("👍")
        assertEquals(listOf("Bob"), alice.messageReactions(alice.messages(chat, null, 1).single().id).map { it.name })
    }

    @Test
    fun bobsAnswerArrivesInTheOpenChatWithoutNotificationAndIsRead() {
        open(Screen.Chat(chat))
        rule.waitForIdle()
        // An open chat is registered with Notifier as the pair of account id and chat id.
        assertEquals(aliceId to chat, Notifier.openChat)

        val id = bobWrites("right now")
        waitFor("right now")
        // A message that arrives in the open chat is read at once, which Bob sees as Read, and it
        // posts no notification.
        waitTrue { bob.message(id).state == MessageState.Read }
        val notifications = rule.activity.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun aDraftIsKeptWhenLeavingAndRestoredOnReturn() {
        // ChatList lies under the chat so that pop has somewhere to go; open() draws nothing for
        // it.
        val nav = open(Screen.ChatList, Screen.Chat(chat))
        input().performTextInput("half done")
        // Navigator changes go through the UI thread, where the composition reads nav.top.
        rule.runOnUiThread { nav.pop() }
        rule.waitForIdle()
        // Leaving the chat stores the typed text in the core as the chat's draft.
        assertEquals("half done", alice.chats(null).single { it.id == chat }.draft)

        rule.runOnUiThread { nav.push(Screen.Chat(chat)) }
        rule.await { rule.onAllNodes(hasSetTextAction() and hasText("half done")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aDraftLoadedAsTheInputBarAppearsIsNotOverwrittenByTheEmptyField() {
        var text by mutableStateOf("")
        rule.setContent {
            RalteNoTheme(false) {
                // As ChatScreen's draft, the text changes before the bar's own effects start.
                LaunchedEffect(Unit) { text = "half done" }
                // InputBar on its own, bound to text; the other callbacks do nothing.
                InputBar(text, { text = it }, false, {}, {}, {}, { _, _ -> }, { _, _ -> })
            }
        }
        rule.waitForIdle()
        // The bar must not write its initial empty value back over the draft.
        assertEquals("half done", text)
        rule.onNode(hasSetTextAction() and hasText("half done")).assertExists()
    }

    @Test
    fun aSelectedMessageIsDeleted() {
        bobWrites("keep")
        bobWrites("drop")
        open(Screen.Chat(chat))
        waitFor("drop")

        longPress("drop")
        buttons()[4].performClick() // close, reply, copy, forward, delete
        // Deleting asks for confirmation first.
        rule.onNodeWithText("Delete").performClick()
        waitGone("drop")
        assertEquals(listOf("keep"), alice.messages(chat, null, 10).map { it.text })
    }

    @Test
    fun forwardingASelectionOpensTheForwardScreen() {
        bobWrites("pass it on")
        val nav = open(Screen.Chat(chat))
        waitFor("pass it on")

        longPress("pass it on")
        buttons()[3].performClick()
        // Forwarding pushes the Forward screen with the ids of the selected messages.
        assertEquals(Screen.Forward(listOf(alice.messages(chat, null, 1).single().id)), nav.top)
    }

    @Test
    fun aDeliveredMessageIsResentToWhoLostIt() {
        runBlocking { alice.sendText(chat, "again", null) }
        // Bob deletes his copy, so Alice's message counts as delivered but is gone on his side.
        bob.deleteMessages(bob.messages(bobChat, null, 10).map { it.id })
        open(Screen.Chat(chat))
        waitFor("again")

        longPress("again")
        // The sixth selection button leads to Resend.
        buttons()[5].performClick()
        rule.onNodeWithText("Resend").performClick()
        // Resending puts the message back in Bob's chat.
        waitTrue { bob.messages(bobChat, null, 10).map { it.text } == listOf("again") }
    }

    @Test
    fun anAttachedFileArrivesAsAFileMessage() {
        val picked = File(rule.activity.cacheDir, "notes.txt").apply { writeText("the notes") }
        open(Screen.Chat(chat))

        rule.onNodeWithContentDescription("Add attachment").performClick()
        rule.onNodeWithText("File").performClick()
        // Robolectric records the launched picker, and the test answers it with RESULT_OK and the
        // file's Uri.
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        rule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }

        waitFor("notes.txt")
        val got = bob.messages(bobChat, null, 10).single()
        assertEquals(MessageKind.File, got.kind)
        assertEquals("notes.txt", got.fileName)
        // Bob receives a File message with the name and the bytes of the picked file.
        assertEquals("the notes", File(got.file!!).readText())
    }

    @Test
    fun aLargeFileIsDownloadedOnTapWithProgress() {
        // With autoDownload at Kib160, the 300 KiB file (300 × 1024 = 307200 bytes) is not fetched
        // on arrival and waits for a tap.
        alice.setSettings(alice.settings().copy(autoDownload = AutoDownload.Kib160))
        val big = File(rule.activity.cacheDir, "big.bin").apply { writeBytes(ByteArray(300 * 1024)) }
        runBlocking { bob.sendMedia(bobChat, MessageKind.File, big.path, "", null, null) }
        val id = alice.messages(chat, null, 1).single().id
        val seen = Collections.synchronizedList(mutableListOf<Float>())
        // Records every progress value that RalteNo.transfers reports for this message, until the
        // collector is cancelled below.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { RalteNo.transfers.collect { map -> map[id]?.let { seen += it } } }
        open(Screen.Chat(chat))
        waitFor("300.0 KB · Download")

        rule.onNodeWithText("big.bin").performClick()
        // The core's progress events may come after the download call has returned.
        waitTrue { alice.message(id).download == null && seen.isNotEmpty() }
        watch.cancel()
        assertEquals(300L * 1024, File(alice.message(id).file!!).length())
        // The assertion requires every recorded value to lie strictly between 0 and 1.
        assertTrue(seen.all { it > 0f && it < 1f })
        waitGone("300.0 KB · Download")
    }

    @Test
    fun aContactRequestIsAcceptedFromTheRequestBar() {
        val carolId = runBlocking { account("Carol") }
        val carol = RalteNo.core.account(carolId)
        // Carol writes to Alice's account, which puts a request chat named Carol in Alice's list.
        runBlocking { carol.sendText(carol.createChat(alice.info().account, "Alice"), "hi, it's Carol", null) }
        val request = alice.chats(null).single { it.name == "Carol" }.id
        open(Screen.Chat(request))
        waitFor("hi, it's Carol")
        // A request chat shows no text field until it is accepted.
        assertTrue(rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())

        rule.onNodeWithText("Accept").performClick()
        waitTrue { !alice.chat(request).isRequest }
        rule.await { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theDisappearingTimerIsSetFromTheMenu() {
        open(Screen.Chat(chat))
        waitFor("Bob")

        buttons()[2].performClick() // back, search, menu
        rule.onNodeWithText("Disappearing messages").performClick()
        // After 1 minute sets the chat's timer to 60 seconds.
        rule.onNodeWithText("After 1 minute").performClick()
        rule.onNodeWithText("OK").performClick()
        waitTrue { alice.chat(chat).ephemeralSeconds == 60 }
        waitGone("Disappearing messages")
    }

    @Test
    fun aGroupIsClearedAndLeft() {
        val group = runBlocking {
            alice.createGroup("Team", "", listOf(alice.contacts().single().id)).also { alice.sendText(it, "agenda", null) }
        }
        open(Screen.Chat(group))
        waitFor("agenda")

        buttons()[2].performClick()
        rule.onNodeWithText("Clear chat").performClick()
        // The second Clear chat is the confirmation dialog's button, which onLast picks; the same
        // holds for Leave group below.
        rule.onAllNodesWithText("Clear chat").onLast().performClick()
        waitGone("agenda")
        assertTrue(alice.messages(group, null, 10).none { it.text == "agenda" })

        buttons()[2].performClick()
        rule.onNodeWithText("Leave group").performClick()
        rule.onAllNodesWithText("Leave group").onLast().performClick()
        waitTrue { !alice.groupInfo(group).isMember }
        // Once Alice leaves, Bob is alone in his copy of the group.
        assertEquals(1, bob.groupInfo(bob.chats(null).single { it.isGroup }.id).members.size)
    }
}
