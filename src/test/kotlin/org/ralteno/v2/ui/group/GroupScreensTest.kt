/*
 * Tests creating and editing a group, its QR invite link and its profile member list, with a fresh
 * Trio for every test. The create and edit flows share the NewGroup screen: without an id it
 * creates, with a group id it edits. Success is read from the navigator's top and from the
 * account's groupInfo. team builds a group straight in the core for the tests that start from an
 * existing group. Unlabeled toolbar icons are chosen by position through buttons().
 */
package org.ralteno.v2.ui.group

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.await
import org.ralteno.v2.ui.chatlist.Trio
import org.ralteno.v2.ui.chatlist.buttons
import org.ralteno.v2.ui.chatlist.show
import org.ralteno.v2.ui.chatlist.waitFor
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class GroupScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Alice of a new Trio, so Bob and Carol are her only contacts in every test.
     */
    private lateinit var alice: RalteNoAccount

    @Before
    fun setUp() {
        alice = Trio().alice
    }

    /**
     * Sorted names, so comparisons do not depend on the core's member order.
     */
    private fun members(group: Int) = alice.groupInfo(group).members.map { it.name }.sorted()

    /**
     * Adds every contact Alice has, here Bob and Carol.
     */
    private fun team(): Int = runBlocking { alice.createGroup("Team", null, alice.contacts().map { it.id }) }

    @Test
    fun groupIsRefusedWithoutNameThenCreatedWithTwoMembersRenamedAndAMemberRemoved() {
        val nav = rule.show(Screen.ChatList, Screen.NewGroup())
        rule.waitFor("Carol")
        // Index 1 is done. With the name empty the screen only shows a toast and creates nothing,
        // which the next two checks confirm.
        rule.buttons()[1].performClick() // back, done
        assertEquals("Please enter a name for the group.", ShadowToast.getTextOfLatestToast())
        assertTrue(alice.chats(null).none { it.isGroup })

        rule.onNode(hasSetTextAction()).performTextInput("Team")
        rule.onNodeWithText("Bob").performClick()
        rule.onNodeWithText("Carol").performClick()
        // Counts the two picked contacts. Alice is not part of this count, though she ends up in
        // the group.
        rule.onNodeWithText("2 members").assertIsDisplayed()
        rule.buttons()[1].performClick()
        rule.await { nav.top is Screen.Chat }
        // The new group's chat id is read from the screen the navigator moved to.
        val group = (nav.top as Screen.Chat).id
        assertEquals(listOf("Alice", "Bob", "Carol"), members(group))

        // Pushes the edit screen on the UI thread, on top of the new group's chat.
        rule.runOnUiThread { nav.push(Screen.NewGroup(group)) }
        rule.waitFor("Team")
        // The edit screen loads the current members before its selection can be changed.
        rule.waitFor("2 members")
        rule.onNode(hasSetTextAction()).performTextReplacement("Crew")
        // Tapping a selected member unselects her, which marks her for removal.
        rule.onNodeWithText("Carol").performClick()
        rule.buttons()[1].performClick()
        rule.onNodeWithText("Remove the selected members from the group?").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()

        // After confirming, the navigator goes back to the group's chat.
        rule.await { nav.top == Screen.Chat(group) }
        assertEquals("Crew", alice.groupInfo(group).name)
        assertEquals(listOf("Alice", "Bob"), members(group))
    }

    @Test
    fun groupQrShowsTheInviteLinkAndWithdrawsIt() {
        val group = team()
        // The current link is read first, so it can be shown to be replaced later.
        val link = alice.groupInviteLink(group)
        rule.show(Screen.ChatList, Screen.GroupQr(group))
        // The LINK button may lie below the fold, hence the scroll before the click.
        rule.onNodeWithText("LINK").performScrollTo().performClick()
        rule.waitFor(link)
        rule.onNodeWithText("Cancel").performClick()

        // Index 1 is the menu, per the order noted.
        rule.buttons()[1].performClick() // back, menu
        rule.onNodeWithText("Reset QR invite code").performClick()
        rule.onNodeWithText("Reset").performClick()
        // Polls until the core holds a link different from the old one.
        rule.await { alice.groupInviteLink(group) != link }
        rule.onNodeWithText("LINK").performScrollTo().performClick()
        // The dialog must show the new link, and the old one must no longer appear anywhere.
        rule.waitFor(alice.groupInviteLink(group))
        rule.onNodeWithText(link).assertDoesNotExist()
    }

    @Test
    fun groupProfileListsMembersAndRemovesOneOnLongPress() {
        val group = team()
        rule.show(Screen.ChatList, Screen.ChatProfile(group))
        // The profile counts all three members, Alice included, and lists her as "Me".
        rule.waitFor("3 members")
        rule.onNodeWithText("Me").assertIsDisplayed()
        // Long-pressing a member asks to remove her. OK does it.
        rule.onNodeWithText("Carol").performTouchInput { longClick() }
        rule.onNodeWithText("OK").performClick()
        rule.await { members(group) == listOf("Alice", "Bob") }
    }
}
