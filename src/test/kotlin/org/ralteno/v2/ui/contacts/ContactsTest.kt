/*
 * Exercises the contacts list and a contact's profile against real accounts. start creates Bob and
 * Carol as inactive accounts, keeps their invite links, then creates and activates Alice and has
 * her accept both links, which yields the chat ids in chats. Each test hosts a back stack with
 * host, acts through text nodes, dialog buttons and the clickable index, and then checks the
 * contact or the navigator stack. Profile tests must call awaitProfile before opening the menu,
 * because the menu needs the loaded contact.
 */
package org.ralteno.v2.ui.contacts

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.await
import org.ralteno.v2.ui.awaitCore
import org.ralteno.v2.ui.clickable
import org.ralteno.v2.ui.host
import org.ralteno.v2.ui.newAccount
import org.ralteno.v2.ui.str
import org.ralteno.v2.ui.waitFor

/** The contacts list and a contact's profile. */
@RunWith(AndroidJUnit4::class)
class ContactsTest {
    /**
     * Hosts an empty ComponentActivity. Each test puts its own screens in it with host.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var account: RalteNoAccount

    /** Alice, active, with Bob and Carol (other accounts of this device) as contacts; their chat ids. */
    private lateinit var chats: Map<String, Int>

    /**
     * awaitCore must finish before any account is made. Alice is created last and activated, so
     * RalteNo.account is hers when it is read.
     */
    @Before fun start() {
        awaitCore()
        // Bob and Carol stay inactive. Only their invite links are kept, keyed by name.
        val others = listOf("Bob", "Carol").associateWith { RalteNo.core.account(newAccount(it, activate = false)).inviteLink() }
        newAccount("Alice")
        // Fails with a NullPointerException if no account is active.
        account = RalteNo.account!!
        // mapValues keeps the names and swaps each link for the chat id that accepting it returns.
        chats = runBlocking { others.mapValues { account.acceptInvite(it.value) } }
    }

    /**
     * Null when no contact has the name, and also when more than one does.
     */
    private fun contact(name: String) = account.contacts().singleOrNull { it.name == name }

    /**
     * The same label can appear in a menu and on the dialog's button, for example the block entry.
     * This matches only the clickable node inside a dialog.
     */
    private fun dialogButton(label: Int) = rule.onNode(hasText(str(label)) and hasClickAction() and hasAnyAncestor(isDialog()))

    /** Waits until the profile has its contact (its status line), which its menu needs. */
    private fun awaitProfile() = rule.waitFor(hasText(str(R.string.last_seen_at, "").trim(), substring = true))

    @Test fun contactsAreSearchedAndOneIsDeleted() {
        rule.host(Screen.ChatList, Screen.Contacts)
        rule.waitFor(hasText("Bob"))
        // "car" matches Carol only, so Bob's row must disappear from the filtered list.
        rule.onNode(hasSetTextAction()).performTextInput("car")
        rule.onNodeWithText("Bob").assertDoesNotExist()
        rule.onNodeWithText("Carol").assertExists()
        // The search is cleared so that Bob's row exists again to be long-pressed.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText("Bob").performTouchInput { longClick() }
        // Selection toolbar: close, delete, menu.
        rule.clickable(1).performClick()
        dialogButton(R.string.delete).performClick()
        // Checked right after the dialog button, with no polling, so the deletion must already be
        // done by then.
        assertEquals(null, contact("Bob"))
        // Polls until no node shows "Bob", because the list redraws after the account has changed.
        rule.await { rule.onAllNodes(hasText("Bob")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Carol").assertExists()
    }

    @Test fun tappingAContactOpensItsChat() {
        val nav = rule.host(Screen.ChatList, Screen.Contacts)
        rule.waitFor(hasText("Carol"))
        rule.onNodeWithText("Carol").performClick()
        // Tapping a contact asks first. Only OK opens the chat.
        dialogButton(R.string.ok).performClick()
        // The Contacts entry is replaced by the chat rather than covered, so the stack is ChatList
        // then Carol's chat.
        assertEquals(listOf(Screen.ChatList, Screen.Chat(chats.getValue("Carol"))), nav.stack.toList())
    }

    @Test fun contactIsRenamedFromItsProfile() {
        rule.host(Screen.ChatList, Screen.ChatProfile(chats.getValue("Carol")))
        awaitProfile()
        rule.clickable(1).performClick()
        rule.onNodeWithText(str(R.string.menu_edit_name)).performClick()
        // The spaced name is expected back trimmed as "Caroline".
        rule.onNode(hasSetTextAction()).performTextReplacement(" Caroline ")
        dialogButton(R.string.ok).performClick()
        // A one-to-one chat has a contactId. The !! throws if it does not.
        assertEquals("Caroline", account.contact(account.chat(chats.getValue("Carol")).contactId!!).name)
    }

    @Test fun contactIsBlockedAndUnblockedFromTheProfile() {
        val chat = chats.getValue("Bob")
        val bob = account.chat(chat).contactId!!
        // The chat sits under the profile, so the test can see that blocking removes both entries.
        val nav = rule.host(Screen.ChatList, Screen.Chat(chat), Screen.ChatProfile(chat))
        awaitProfile()
        rule.clickable(1).performClick()
        rule.onNodeWithText(str(R.string.menu_block_contact)).performClick()
        dialogButton(R.string.menu_block_contact).performClick()
        assertTrue(account.contact(bob).blocked)
        // Blocking leaves both the profile and the chat.
        assertEquals(listOf(Screen.ChatList), nav.stack.toList())

        // The profile is pushed again from the UI side, because blocking popped it.
        rule.runOnIdle { nav.push(Screen.ChatProfile(chat)) }
        awaitProfile()
        rule.clickable(1).performClick()
        rule.onNodeWithText(str(R.string.menu_unblock_contact)).performClick()
        dialogButton(R.string.menu_unblock_contact).performClick()
        assertFalse(account.contact(bob).blocked)
    }
}
