/*
 * Robolectric tests of the application as a whole, hosted by a compose rule over a
 * ComponentActivity. Each test first takes the core from awaitCore and waits until RalteNo reports
 * ready. It then drives the core directly and checks the Android side: the active account,
 * notifications read through the shadow NotificationManager with their reply and mark-read
 * actions, the foreground KeepAliveService, a WorkManager run of FetchWorker, and a shared dialog.
 * The notification tests build their state through bobWrites, where one local account messages
 * another.
 */
package org.ralteno.v2

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.core.RalteNoCore
import org.ralteno.v2.notify.FetchWorker
import org.ralteno.v2.notify.KeepAliveService
import org.ralteno.v2.ui.await
import org.ralteno.v2.ui.awaitCore
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.context
import org.ralteno.v2.ui.newAccount
import org.ralteno.v2.ui.theme.RalteNoTheme
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The application root of the manifest (RalteNoApp) with the core stand-in: accounts, notifications, service, worker, shared widgets. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var core: RalteNoCore

    @Before fun start() {
        core = awaitCore()
        // Tests read RalteNo.account and RalteNo.accountId, so they wait for the application to be
        // ready before touching it.
        rule.await { RalteNo.ready.value }
    }

    /**
     * This is a getter, so each read sees the notifications posted at that moment; the await loops
     * depend on that.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    // ---- accounts ----

    @Test fun withNoAccountAtFirstAnActivatedAccountBecomesTheActiveOne() {
        // The test starts from a core with no accounts, and the first account made with
        // newAccount's default activation becomes both the app's and the core's selection.
        assertTrue(core.accounts().isEmpty())
        assertNull(RalteNo.account)
        val id = newAccount("Alice")
        assertEquals(id, RalteNo.accountId.value)
        assertEquals(id, core.selectedAccount())
    }

    // ---- notifications ----

    /** Bob (a second local account) writes [text] to the active Alice; returns Alice's chat, Bob's chat and the posted notification. */
    private fun bobWrites(text: String): Triple<Int, Int, Notification> {
        // Bob is created inactive and Alice last, so Alice is the active account when Bob's
        // message arrives.
        val bob = newAccount("Bob", activate = false)
        val alice = newAccount("Alice")
        // Bob accepts Alice's invite link, and the result is Bob's chat with Alice.
        val bobChat = runBlocking { core.account(bob).acceptInvite(core.account(alice).inviteLink()) }
        runBlocking { core.account(bob).sendText(bobChat, text, null); core.account(bob).sendPending() }
        rule.await { notifications.isNotEmpty() }
        // single throws unless exactly one of Alice's chats is named Bob.
        val aliceChat = core.account(alice).chats(null).single { it.name == "Bob" }.id
        // single also asserts that exactly one notification was posted.
        return Triple(aliceChat, bobChat, notifications.single())
    }

    /**
     * Reads the active account's chat list; the !! fails if no account is active.
     */
    private fun unread(chat: Int) = RalteNo.account!!.chats(null).single { it.id == chat }.unread

    @Test fun theNotificationsReplyActionSendsTheReplyAndClearsIt() {
        val (aliceChat, bobChat, n) = bobWrites("hello Alice")
        assertEquals(1, unread(aliceChat))
        // Action 0 carries the RemoteInput, and the intent below is filled with the reply text
        // under that input's result key.
        val reply = n.actions[0]
        val input = Intent()
        RemoteInput.addResultsToIntent(reply.remoteInputs, input, Bundle().apply { putCharSequence(reply.remoteInputs[0].resultKey, "hi Bob") })
        reply.actionIntent.send(context, 0, input)
        val bob = core.account(core.accounts().single { it.name == "Bob" }.id)
        // Idling the main looper on each check runs the posted work until n is cancelled.
        rule.await { shadowOf(getMainLooper()).idle(); n !in notifications }
        assertTrue(bob.messages(bobChat, null, 10).any { it.text == "hi Bob" })
        // Bob, also a local account, is notified of the reply in turn.
        assertEquals("Alice", notifications.single().extras.getString(Notification.EXTRA_TITLE))
        // Replying also leaves Alice's chat with no unread messages.
        assertEquals(0, unread(aliceChat))
    }

    @Test fun theNotificationsMarkReadActionMarksTheChatReadAndClearsIt() {
        val (aliceChat, _, n) = bobWrites("hello Alice")
        // Action 1 is mark-read, sent with no fill-in intent.
        n.actions[1].actionIntent.send()
        rule.await { shadowOf(getMainLooper()).idle(); notifications.isEmpty() }
        assertEquals(0, unread(aliceChat))
    }

    // ---- background ----

    @Test fun theKeepAliveServiceRunsInTheForeground() {
        KeepAliveService.start(context)
        // start only records the intent on the shadow application; the service is built from it
        // below, through onCreate and onStartCommand with flags 0 and startId 1.
        val intent = shadowOf(context as Application).nextStartedService
        val service = Robolectric.buildService(KeepAliveService::class.java, intent).create().startCommand(0, 1).get()
        val shadow = shadowOf(service)
        assertFalse(shadow.isForegroundStopped)
        assertEquals(context.getString(R.string.notify_background_connection_enabled),
            shadow.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun theFetchWorkerRunsOnceThroughWorkManager() {
        val request = OneTimeWorkRequest.from(FetchWorker::class.java)
        val work = WorkManager.getInstance(context)
        work.enqueue(request)
        // getWorkInfoById may yield null, so the check treats null as not finished.
        rule.await { shadowOf(getMainLooper()).idle(); work.getWorkInfoById(request.id).get()?.state?.isFinished == true }
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(request.id).get()!!.state)
    }

    // ---- shared widgets ----

    @Test fun aDialogsButtonShowsAToast() {
        rule.setContent {
            RalteNoTheme(false) {
                // The confirm pair is a label and its click action, here a toast.
                RalteNoDialog(onDismiss = {}, title = "Title", message = "Message", confirm = "OK" to { toast(context, "done") })
            }
        }
        rule.onNodeWithText("Message").assertExists()
        rule.onNodeWithText("OK").performClick()
        assertEquals("done", ShadowToast.getTextOfLatestToast())
    }
}
