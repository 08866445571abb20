/*
 * Drives the settings screens through the UI and then checks where each change lands. A change can
 * land in the ui shared preferences, the Prefs object, RalteNo's state, the active account's
 * settings or info, or a file the core reads back. Most tests create an account with newAccount
 * and host one screen. Where work finishes off the main thread or the screen updates later, they
 * poll with rule.await. The registry from answering hands screens a chosen file Uri when they ask
 * for one. Robolectric's shadow content resolver captures what an export writes to Downloads.
 */
package org.ralteno.v2.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.Prefs
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.ThemeMode
import java.io.ByteArrayOutputStream
import java.io.File
import org.ralteno.v2.core.BackupProtection
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.answering
import org.ralteno.v2.ui.await
import org.ralteno.v2.ui.awaitCore
import org.ralteno.v2.ui.clickable
import org.ralteno.v2.ui.context
import org.ralteno.v2.ui.host
import org.ralteno.v2.ui.newAccount
import org.ralteno.v2.ui.relayAddress
import org.ralteno.v2.ui.str
import org.ralteno.v2.ui.waitFor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Before fun start() {
        awaitCore()
    }

    /**
     * A getter, so each read fetches the ui preferences anew.
     */
    private val uiPrefs get() = context.getSharedPreferences("ui", Context.MODE_PRIVATE)

    @Test fun themeIsAppliedAndStored() {
        rule.host(Screen.Appearance)
        rule.onNodeWithText(str(R.string.pref_theme)).performClick()
        rule.onNodeWithText(str(R.string.pref_dark_theme)).performClick()
        assertEquals(ThemeMode.Dark, RalteNo.theme.value)
        // The theme is stored as the enum's ordinal; the -1 default makes a missing key fail the
        // check.
        assertEquals(ThemeMode.Dark.ordinal, uiPrefs.getInt("theme", -1))
    }

    @Test fun profileNameAndBioAreSaved() {
        newAccount("Alice")
        val nav = rule.host(Screen.ChatList, Screen.Profile)
        val name = rule.onNode(hasContentDescription(str(R.string.pref_your_name)))
        // A blank name is refused before anything is saved.
        name.performTextReplacement("  ")
        // The second clickable node is the action that saves.
        rule.clickable(1).performClick()
        assertEquals(str(R.string.please_enter_name), ShadowToast.getTextOfLatestToast())
        name.performTextReplacement("Alice Smith")
        rule.onNode(hasContentDescription(str(R.string.pref_default_status_label))).performTextInput("Out hiking")
        rule.clickable(1).performClick()
        // A successful save leaves the profile screen and returns to the chat list.
        rule.await { nav.top == Screen.ChatList }
        val info = RalteNo.account!!.info()
        assertEquals("Alice Smith", info.name)
        assertEquals("Out hiking", info.bio)
    }

    @Test fun chatsTogglesReachTheAccountAndPrefs() {
        newAccount("Alice")
        rule.host(Screen.ChatsSettings)
        // The starting value is read first, so the check holds whatever the default is.
        val receipts = RalteNo.account!!.settings().readReceipts
        rule.onNodeWithText(str(R.string.pref_read_receipts)).performScrollTo().performClick()
        assertEquals(!receipts, RalteNo.account!!.settings().readReceipts)
        rule.onNodeWithText(str(R.string.pref_enter_sends)).performScrollTo().performClick()
        assertTrue(Prefs.enterSends)
        // The false default makes the check fail if the key was never written.
        assertTrue(uiPrefs.getBoolean("enter_sends", false))
    }

    @Test fun deletingOldMessagesWaitsForTheTick() {
        newAccount("Alice")
        rule.host(Screen.ChatsSettings)
        rule.onNodeWithText(str(R.string.autodel_device_title)).performScrollTo().performClick()
        rule.onNodeWithText(str(R.string.autodel_after_1_hour)).performClick()
        rule.onNodeWithText(str(R.string.ok)).performClick()
        // Picking an interval alone changes nothing; the setting stays null until the confirmation
        // below.
        assertNull(RalteNo.account!!.settings().deleteDeviceAfter)
        rule.onNodeWithText(str(R.string.autodel_confirm)).performClick()
        rule.onNodeWithText(str(R.string.ok)).performClick()
        // The one-hour choice is stored as 3600, one hour in seconds.
        assertEquals(3600, RalteNo.account!!.settings().deleteDeviceAfter)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun wallpaperIsImportedFromTheGallery() {
        val id = newAccount("Alice")
        val picked = File(context.cacheDir, "sky.png")
        // A solid red 64 by 48 image, so any sampled pixel of the preview can be checked by
        // colour.
        val red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        picked.outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val nav = rule.host(Screen.Appearance, Screen.Wallpaper, registry = answering(Uri.fromFile(picked)))
        rule.onNodeWithText(str(R.string.pref_background_btn_gallery)).performClick()
        // The copy is made off the main thread; the preview shows it once it is the selection.
        val screen = rule.activity.window.decorView
        rule.await {
            val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
            // The pixel 4 px in from the bottom-left corner is sampled from the drawn window.
            shot.getPixel(4, screen.height - 4) == Color.RED
        }
        rule.clickable(1).performClick()
        rule.await { nav.top == Screen.Appearance }
        val stored = File(Prefs.wallpaper(id)!!)
        assertEquals(File(context.filesDir, "wallpaper"), stored.parentFile)
        // The picked file is copied into filesDir/wallpaper byte for byte, not re-encoded.
        assertArrayEquals(picked.readBytes(), stored.readBytes())
        rule.onNodeWithText(str(R.string.pref_background_custom_image)).assertExists()
    }

    @Test fun backupIsExportedToDownloads() {
        newAccount("Alice")
        val resolver = shadowOf(context.contentResolver)
        // Sets the id the resolver gives the next insert, so the Downloads Uri registered below
        // ends in /1 and captures the bytes written.
        resolver.setNextDatabaseIdForInserts(0)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), written)
        rule.host(Screen.ChatsSettings)
        rule.onNodeWithText(str(R.string.export_backup_desktop)).performScrollTo().performClick()
        rule.onNodeWithText(str(R.string.pref_backup_export_x, relayAddress(RalteNo.account!!.info().account))).performClick()
        // The path is left out of the match: the message is formatted with an empty path, its last
        // character is dropped, and the rest is searched as a substring.
        rule.waitFor(hasText(str(R.string.pref_backup_written_to_x, "").dropLast(1), substring = true))
        // Without a passphrase the file is locked by the account's recovery phrase.
        val copy = File(context.cacheDir, "copy.bak").apply { writeBytes(written.toByteArray()) }
        // The captured bytes are written to a file so the core can read the backup's protection
        // from it.
        assertEquals(BackupProtection.RecoveryPhrase, RalteNo.core.backupProtection(copy.path))
    }

    @Test fun aLogThatCannotBeWrittenShowsAnError() {
        // The target lies in a folder named gone that the test never creates, so saving is
        // expected to fail with the error toast.
        rule.host(Screen.Log, registry = answering(Uri.fromFile(File(context.cacheDir, "gone/ralteno-log.txt"))))
        // Save does nothing until the log is read, so it is asked for again until it answers.
        rule.await {
            rule.clickable(1).performClick()
            rule.onNodeWithText(str(R.string.menu_save_log)).performClick()
            ShadowToast.getTextOfLatestToast() == str(R.string.error)
        }
    }

    @Test fun notificationTogglesPersistThroughPrefs() {
        newAccount("Alice")
        rule.host(Screen.NotificationSettings)
        rule.onNodeWithText(str(R.string.pref_in_chat_sounds)).performScrollTo().performClick()
        assertFalse(Prefs.inChatSounds)
        // The true default makes the check fail unless false was actually written.
        assertFalse(uiPrefs.getBoolean("in_chat_sounds", true))
        // The switch and the rows below it follow the core's flag on each tap, both ways.
        val notifications = rule.onNode(hasText(str(R.string.pref_notifications)) and isToggleable())
        notifications.performScrollTo().performClick()
        // Switching notifications off mutes the account.
        assertTrue(RalteNo.account!!.info().muted)
        rule.await { notifications.fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.Off }
        // Rows under the switch are disabled while notifications are off.
        rule.onNodeWithText(str(R.string.pref_sound)).assertIsNotEnabled()
        notifications.performClick()
        assertFalse(RalteNo.account!!.info().muted)
        rule.await { notifications.fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On }
        rule.onNodeWithText(str(R.string.pref_sound)).assertIsEnabled()
    }

    @Test fun mnemonicIsShownWithTheRelayAddress() {
        newAccount("Alice")
        rule.host(Screen.ChatsSettings)
        rule.onNodeWithText(str(R.string.wallet_export_mnemonic)).performScrollTo().performClick()
        // With no secure lock screen the device credential is not asked for.
        rule.waitFor(hasText(RalteNo.account!!.mnemonic()))
        // The account's relay address is shown next to the phrase.
        rule.onNodeWithText(relayAddress(RalteNo.account!!.info().account)).assertExists()
    }

    @Test fun blockedContactIsListedAndUnblocked() {
        val bob = newAccount("Bob", activate = false)
        newAccount("Alice")
        val account = RalteNo.account!!
        // Accepting Bob's invite makes a chat whose contact is then blocked through the account,
        // all before the screen opens.
        val chat = kotlinx.coroutines.runBlocking { account.acceptInvite(RalteNo.core.account(bob).inviteLink()) }
        val contact = account.chat(chat).contactId!!
        account.blockContact(contact)
        rule.host(Screen.Blocked)
        rule.waitFor(hasText("Bob"))
        rule.onNodeWithText("Bob").performClick()
        rule.onNodeWithText(str(R.string.menu_unblock_contact)).performClick()
        // Unblocking from the list updates the account's contact record.
        assertFalse(account.contact(contact).blocked)
    }

    @Test fun connectivityShowsTheNodeAndItsState() {
        newAccount("Alice")
        rule.host(Screen.Connectivity)
        // A substring match lets the node appear inside a longer line of text.
        rule.waitFor(hasText(RalteNo.account!!.info().node, substring = true))
    }
}
