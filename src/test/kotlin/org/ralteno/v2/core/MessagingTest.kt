/*
 * Exercises the messaging API end to end with accounts of one core in a fresh temp directory.
 * account() creates and starts each account, and an invite link joins two of them. Assertions then
 * read the results back on the other side through messages, chat lists, message state and events.
 * The event callback tags every CoreEvent with its account id, so tests filter events by id.
 * codeOf turns a failing call into the CoreException message, which holds the error code the tests
 * compare.
 */
package org.ralteno.v2.core

import java.io.File
import java.nio.file.Files
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Two accounts of one core talking through CoreFactory → UniffiCore → UniffiAccount → bindings → the native stand-in. */
class MessagingTest {
    private val dir = Files.createTempDirectory("messaging").toFile()
    /**
     * Synchronized so that appends from the core's callback and reads in the test go through one
     * lock.
     */
    private val events = Collections.synchronizedList(mutableListOf<Pair<Int, CoreEvent>>())
    private val core = CoreFactory.create(dir.path) { id, e -> events += id to e }

    private suspend fun account(name: String): Pair<Int, RalteNoAccount> {
        // A fresh mnemonic on each call gives each account its own identity, and every account
        // uses the first listed node.
        val id = core.addAccount(core.generateMnemonic(), core.nodes().first())
        val account = core.account(id)
        account.setProfile(name, "")
        account.setFilesBackend("https://backend.example")
        account.start()
        return id to account
    }

    /**
     * Returns null when the block succeeds; otherwise returns the CoreException's message, which
     * is the bare error code, such as not-a-member.
     */
    private suspend fun codeOf(block: suspend () -> Unit): String? =
        try { block(); null } catch (e: CoreException) { e.message }

    @Test
    fun invitedContactGetsTextReplyFileAndReadsReactionBack() = runBlocking {
        val (_, a) = account("Alice")
        val (bId, b) = account("Bob")
        val chatA = a.acceptInvite(b.inviteLink())
        // Accepting the invite gives Bob exactly one chat in his list; single() fails the test if
        // there is any other number.
        val chatB = b.chats(null).single().id

        val hello = a.sendText(chatA, "hello", null)
        val reply = a.sendText(chatA, "reply", hello)
        val file = File(dir, "note.txt").apply { writeText("file body") }
        a.sendMedia(chatA, MessageKind.File, file.path, "the file", null, null)

        val got = b.messages(chatB, null, 10)
        assertEquals(listOf("hello", "reply", "the file"), got.map { it.text })
        // Ids belong to each account: Bob's copy of the reply points at Bob's copy of hello.
        assertEquals(got[0].id, got[1].replyTo)
        assertEquals("note.txt", got[2].fileName)
        val blob = File(got[2].file!!)
        // Received files are kept under accounts/<id>/blobs in the data dir. Canonical paths make
        // two spellings of the same directory compare equal.
        assertEquals(File(dir, "accounts/$bId/blobs").canonicalPath, blob.parentFile.canonicalPath)
        assertEquals("file body", blob.readText())
        val notify = events.filter { it.first == bId }.map { it.second }.filterIsInstance<CoreEvent.Notify>()
        assertEquals(listOf("hello", "reply", "the file"), notify.map { it.notification.text })
        assertEquals("Alice", notify[0].notification.senderName)

        // Bob is on the same core, so hello is Delivered at once, and his markRead turns it to
        // Read.
        assertEquals(MessageState.Delivered, a.message(hello).state)
        b.markRead(chatB)
        assertEquals(MessageState.Read, a.message(hello).state)

        // Bob reacts to his copy of reply. Alice sees the reaction under her own reply id, and as
        // an IncomingReaction event for her chat.
        b.react(got[1].id, "👍")
        val bobInA = a.contacts().single()
        assertEquals(listOf(ReactionBy(bobInA.id, "Bob", "👍")), a.messageReactions(reply))
        assertTrue(events.any { it.second == CoreEvent.IncomingReaction(chatA, reply) })
    }

    @Test
    fun groupIsCreatedRenamedAndLeft() = runBlocking {
        val (_, a) = account("Alice")
        val (_, b) = account("Bob")
        a.acceptInvite(b.inviteLink())
        // Alice's only contact is Bob, so the group starts with the two of them.
        val group = a.createGroup("Team", "", listOf(a.contacts().single().id))
        val groupB = b.chats(null).single { it.isGroup }.id
        assertEquals(2, b.groupInfo(groupB).members.size)

        a.setGroupName(group, "Crew")
        assertEquals("Crew", b.chat(groupB).name)
        // The newest message, fetched with a limit of 1, is the rename note, which carries the new
        // name first and then the old one.
        assertEquals(SystemMsg.GroupNameChanged("Crew", "Team"), b.messages(groupB, null, 1).single().system)

        // Leaving drops Bob from Alice's member list and adds a MemberLeft note on her side. Bob
        // keeps the chat but can no longer send to it.
        b.leaveGroup(groupB)
        assertFalse(b.groupInfo(groupB).isMember)
        assertEquals(1, a.groupInfo(group).members.size)
        assertEquals(SystemMsg.MemberLeft, a.messages(group, null, 1).single().system)
        assertEquals("not-a-member", codeOf { b.sendText(groupB, "still here?", null) })
    }

    @Test
    fun draftPinAndArchiveRoundTripAndErrorsCarryCodes() = runBlocking {
        val (_, a) = account("Alice")
        val (_, b) = account("Bob")
        // A chat with a contact key that belongs to no account on this core.
        val carol = a.createChat("key:0123456789abcdef:4246", "Carol")
        val other = a.savedMessagesChat()
        // Carol is on no account of this core, so her message stays at Sent.
        assertEquals(MessageState.Sent, a.message(a.sendText(carol, "hi", null)).state)

        a.setDraft(carol, "half a thought")
        assertEquals("half a thought", a.chats(null).single { it.id == carol }.draft)
        a.setDraft(carol, null)
        assertNull(a.chats(null).single { it.id == carol }.draft)
        // Pinning moves the saved-messages chat to the head of the chat list.
        a.setPinned(other, true)
        assertEquals(other, a.chats(null).first().id)
        // An archived chat leaves chats(null) and shows in archivedChats() until it is unarchived.
        a.setArchived(carol, true)
        assertEquals(listOf(carol), a.archivedChats().map { it.id })
        assertTrue(a.chats(null).none { it.id == carol })
        a.setArchived(carol, false)
        assertTrue(a.archivedChats().isEmpty())

        assertEquals("unknown-chat", codeOf { a.chat(9999) })
        assertEquals("invalid-invite", codeOf { a.acceptInvite("https://i.invite.example/#n=Nobody") })
        // resetInvite makes any link issued before it fail with expired-invite.
        val old = b.inviteLink()
        b.resetInvite()
        assertEquals("expired-invite", codeOf { a.acceptInvite(old) })
    }
}
