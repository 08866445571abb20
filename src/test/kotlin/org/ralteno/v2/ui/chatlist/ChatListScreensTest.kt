/*
 * Runs the chat list, the archive, the account switcher and the forward, share-contact and share
 * pickers against real accounts, and checks each result in the core as well as on screen. Each
 * test gets a fresh Trio from setUp. It puts messages, drafts or archive state straight onto
 * Alice's account, then renders a back stack with show and acts through text nodes or the
 * unlabeled role-button list. Toolbar icons carry no labels, so buttons()[n] picks them by layout
 * position, and reordering a toolbar changes which action a test hits. Account changes are polled
 * with await rather than read once after a click.
 */
package org.ralteno.v2.ui.chatlist

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.await

@RunWith(AndroidJUnit4::class)
class ChatListScreensTest {
    /**
     * Hosts an empty ComponentActivity. Every test supplies its own content through show, so
     * nothing is on screen until show is called.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Rebuilt in setUp before each test, so every test starts with new Alice, Bob and Carol
     * accounts and no state is carried over. Reading it before setUp throws.
     */
    private lateinit var trio: Trio
    /**
     * A getter rather than a stored value, so it always reads the Trio of the current test.
     */
    private val alice get() = trio.alice

    @Before
    fun setUp() {
        trio = Trio()
    }

    /**
     * Carol's side has exactly one chat, the one created when Alice accepted her invite. single()
     * throws if that ever changes. runBlocking makes the message exist before the caller goes on.
     */
    private fun carolWrites(text: String) = runBlocking {
        trio.carol.sendText(trio.carol.chats(null).single().id, text, null)
    }

    /**
     * Long press is what turns on selection mode in these lists. onNodeWithText needs exactly one
     * node with the text, so a name shown twice makes this fail.
     */
    private fun longPress(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }

    @Test
    fun listShowsChatsInCoreOrderWithDraftAndUnreadAndSearchFindsAMessage() {
        // Alice writes to Bob first and Carol writes second, so Carol's chat holds the newer
        // message.
        runBlocking { alice.sendText(trio.bobChat, "to bob", null) }
        carolWrites("hi alice")
        // Appears in Bob's row as "Draft: half written", which the first wait below relies on.
        alice.setDraft(trio.bobChat, "half written")
        rule.show(Screen.ChatList)

        // Acts as the sync point: the list content is checked only after the draft line has
        // rendered.
        rule.waitFor("Draft: half written")
        // The unread badge for Carol's single incoming message.
        rule.onNodeWithText("1").assertIsDisplayed()
        // The core's own order puts Carol before Bob. The on-screen check that follows requires
        // the list to keep that order instead of sorting its own way.
        assertEquals(listOf("Carol", "Bob"), alice.chats(null).take(2).map { it.name })
        // A smaller top value means higher on screen, so comparing tops compares row order.
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Carol") < top("Bob"))

        // Index 1 is the second unlabeled icon, the search button in the order noted.
        rule.buttons()[1].performClick() // QR, search, menu
        // With search open, the query field is the only node that accepts text. onNode fails if
        // there is more than one.
        rule.onNode(hasSetTextAction()).performTextInput("hi ali")
        // "hi ali" matches only Carol's "hi alice", so the result header counts one message.
        rule.waitFor("1 message")
        rule.onNodeWithText("hi alice").assertIsDisplayed()
    }

    @Test
    fun selectedChatsArePinnedMarkedReadMutedArchivedAndDeletedThroughTheAccount() {
        // Gives Carol's chat one unread message, so that "Mark as read" has something to clear.
        carolWrites("unread one")
        rule.show(Screen.ChatList)
        rule.waitFor("Bob")

        // selection toolbar: close, pin, archive, delete, menu
        longPress("Bob")
        // Index 1 in the selection toolbar is pin.
        rule.buttons()[1].performClick()
        // Polls Bob's chat in the account until it is pinned, since the change is not read once
        // right after the click.
        rule.await { alice.chat(trio.bobChat).pinned }

        longPress("Carol")
        // onLast() takes the overflow menu, the last icon in layout order, which holds the actions
        // that have no toolbar icon.
        rule.buttons().onLast().performClick()
        rule.onNodeWithText("Mark as read").performClick()
        // Unread counts are read from the chat list entries, so Carol's row is looked up there
        // until it reaches zero.
        rule.await { alice.chats(null).single { it.id == trio.carolChat }.unread == 0 }

        longPress("Carol")
        rule.buttons().onLast().performClick()
        rule.onNodeWithText("Mute notifications").performClick()
        rule.onNodeWithText("Mute forever").performClick()
        rule.await { alice.chat(trio.carolChat).muted }

        longPress("Carol")
        // Index 2 is archive.
        rule.buttons()[2].performClick()
        rule.await { alice.chat(trio.carolChat).archived }
        // After Carol leaves the main list, the list shows an entry leading to the archive.
        rule.waitFor("Archived chats")

        longPress("Bob")
        // Index 3 is delete. Its confirmation quotes the chat's name, which the next check relies
        // on.
        rule.buttons()[3].performClick()
        rule.onNodeWithText("Delete chat \"Bob\"?").assertIsDisplayed()
        rule.onNodeWithText("Delete").performClick()
        rule.await { alice.chats(null).none { it.id == trio.bobChat } }
    }

    @Test
    fun archiveListsArchivedChatsAndUnarchives() {
        // Archived directly in the account before anything renders, so the archive screen lists
        // Carol from its first load.
        alice.setArchived(trio.carolChat, true)
        rule.show(Screen.ChatList, Screen.Archive)
        rule.waitFor("Carol")
        // Bob was never archived, so he must not appear here.
        rule.onNodeWithText("Bob").assertDoesNotExist()

        longPress("Carol")
        rule.buttons()[1].performClick() // close, unarchive, delete, menu
        // With its only chat unarchived, the archive falls back to its empty-state text.
        rule.waitFor("Archived chats will appear here.")
        assertFalse(alice.chat(trio.carolChat).archived)
    }

    @Test
    fun headerSwitchesToAnotherAccount() {
        rule.show(Screen.ChatList)
        // The header shows the active account's name. Tapping it opens the account switcher
        // dialog.
        rule.waitFor("Alice")
        rule.onNodeWithText("Alice").performClick()
        // "Bob" also names a chat in the list behind the dialog, so the match is limited to nodes
        // inside the dialog.
        rule.onNode(hasText("Bob") and hasAnyAncestor(isDialog())).performClick()
        // The switch counts as done only when the app-wide active account id becomes Bob's.
        rule.await { RalteNo.accountId.value == trio.bobId }
    }

    @Test
    fun switcherShowsAnAccountsMuteAndTagAtOnce() {
        rule.show(Screen.ChatList)
        rule.waitFor("Alice")
        rule.onNodeWithText("Alice").performClick()
        // The interaction is looked up again on each action, so it still finds Bob's row after the
        // dialog redraws for mute.
        val bobRow = rule.onNode(hasText("Bob") and hasAnyAncestor(isDialog()))
        bobRow.performTouchInput { longClick() }
        rule.onNodeWithText("Mute notifications").performClick()
        // A second long press reopens the row menu. It offering "Unmute" shows the mute took
        // effect.
        bobRow.performTouchInput { longClick() }
        rule.waitFor("Unmute")
        assertTrue(RalteNo.core.account(trio.bobId).info().muted)

        rule.onNodeWithText("Tag").performClick()
        // The input has spaces on both sides. The stored and displayed tag is expected to be plain
        // "Work".
        rule.onNode(hasSetTextAction()).performTextInput("  Work ")
        rule.onNodeWithText("OK").performClick()
        rule.waitFor("Work")
        assertEquals("Work", RalteNo.core.account(trio.bobId).info().tag)
    }

    @Test
    fun forwardSendsTheMessageToThePickedChatAndOpensIt() {
        // The value sendText returns is what Screen.Forward takes as the message to forward.
        val msg = runBlocking { alice.sendText(trio.bobChat, "pass it on", null) }
        // Only the Forward screen is composed. Bob's chat beneath it gives the navigator a stack
        // to replace when the forward finishes.
        val nav = rule.show(Screen.ChatList, Screen.Chat(trio.bobChat), Screen.Forward(listOf(msg)))
        rule.waitFor("Carol")
        rule.onNodeWithText("Carol").performClick()
        rule.onNodeWithText("Forward messages to this chat?").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()

        // The target chat is not composed by show, so success is checked through the navigator's
        // top entry.
        rule.await { nav.top == Screen.Chat(trio.carolChat) }
        // Reads at most 10 of Carol's messages and takes the last as the one just forwarded.
        assertEquals("pass it on", alice.messages(trio.carolChat, null, 10).last().text)
    }

    @Test
    fun shareContactSendsTheCardToThePickedChat() {
        // single throws unless Alice has exactly one contact named Bob.
        val bob = alice.contacts().single { it.name == "Bob" }
        // No confirmation is clicked in this test: picking a chat sends the card straight away.
        val nav = rule.show(Screen.ChatList, Screen.ShareContact(bob.id))
        rule.waitFor("Carol")
        rule.onNodeWithText("Carol").performClick()

        rule.await { nav.top == Screen.Chat(trio.carolChat) }
        val card = alice.messages(trio.carolChat, null, 10).last()
        assertEquals(MessageKind.Vcard, card.kind)
        assertEquals("Bob", card.vcard?.name)
    }

    @Test
    fun shareSendsTextAndFilesByTheirMimeTypeToThePickedChat() {
        val dir = rule.activity.cacheDir
        val notes = File(dir, "notes.txt").apply { writeText("notes") }
        val pic = File(dir, "pic.png")
        // A real 4x4 PNG, so the file is an actual image that the image/png type matches.
        pic.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Paths and MIME types pair by position: notes.txt with text/plain and pic.png with
        // image/png.
        val share = Screen.Share("look at this", listOf(notes.path, pic.path), listOf("text/plain", "image/png"))
        val nav = rule.show(Screen.ChatList, share)
        rule.waitFor("Bob")
        rule.onNodeWithText("Bob").performClick()
        rule.onNodeWithText("Send the files to this chat?").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()

        rule.await { nav.top == Screen.Chat(trio.bobChat) }
        // The text comes first, then the files in the order they were listed, so the last three
        // messages are exactly what this share sent.
        val got = alice.messages(trio.bobChat, null, 10).takeLast(3)
        // The text/plain file arrives as a plain File and the PNG as an Image, so the message kind
        // follows the given MIME type and not the file's content.
        assertEquals(listOf(MessageKind.Text, MessageKind.File, MessageKind.Image), got.map { it.kind })
        assertEquals("look at this", got[0].text)
        assertEquals(listOf("notes.txt", "pic.png"), got.drop(1).map { it.fileName })
    }

    @Test
    fun directShareAsksAtOnceAboutItsChat() {
        // Naming Carol's chat as the last argument skips the picker. The confirmation shows at
        // once, even with no files in the share.
        val nav = rule.show(Screen.ChatList, Screen.Share("hello carol", emptyList(), emptyList(), trio.carolChat))
        rule.onNodeWithText("Send the files to this chat?").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()

        rule.await { nav.top == Screen.Chat(trio.carolChat) }
        assertEquals("hello carol", alice.messages(trio.carolChat, null, 10).last().text)
    }
}
