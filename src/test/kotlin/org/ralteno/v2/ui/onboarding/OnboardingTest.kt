/*
 * Drives the onboarding screens end to end against the real core: making an instant profile,
 * importing a recovery phrase, refusing a bad one, and restoring an exported backup. Each test
 * hosts a screen stack and taps nodes found by their resource strings. It then waits through
 * awaitAccount for RalteNo.accountId to be set, and only after that reads RalteNo.account and
 * checks its name, address or phrase.
 */
package org.ralteno.v2.ui.onboarding

import android.content.ClipboardManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.RalteNoCore
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.answering
import org.ralteno.v2.ui.await
import org.ralteno.v2.ui.awaitCore
import org.ralteno.v2.ui.context
import org.ralteno.v2.ui.host
import org.ralteno.v2.ui.str
import org.ralteno.v2.ui.waitFor

@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var core: RalteNoCore

    /**
     * The core from awaitCore is kept so tests can make phrases, addresses and accounts directly,
     * outside the UI.
     */
    @Before fun start() {
        core = awaitCore()
        // Draft is an object whose fields live across tests, so the typed name, avatar and node
        // are reset here and one test's input cannot show up in the next.
        Draft.name = ""
        Draft.avatar = null
        Draft.node = null
    }

    /**
     * The flow ends after the last click, so RalteNo.account can still be null until this wait
     * passes.
     */
    private fun awaitAccount() = rule.await { RalteNo.accountId.value != null }

    @Test fun createsAProfileFromWelcome() {
        rule.host(Screen.Welcome)
        // The button is drawn in upper case and the text match is exact, so the label is
        // upper-cased too; Locale.ROOT keeps the casing the same on any machine locale.
        rule.onNodeWithText(str(R.string.onboarding_create_instant_account).uppercase(Locale.ROOT)).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Alice")
        rule.onNodeWithText(str(R.string.instant_onboarding_create)).performClick()
        // The dialog with the copy-and-login action only appears once the profile exists, hence
        // the wait before clicking it.
        rule.waitFor(hasText(str(R.string.wallet_copy_and_login)))
        rule.onNodeWithText(str(R.string.wallet_copy_and_login)).performClick()
        awaitAccount()
        val account = RalteNo.account!!
        assertEquals("Alice", account.info().name)
        // The phrase shown in the backup dialog went to the clipboard, and it is the new account's.
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals(account.mnemonic(), clip)
    }

    @Test fun importsFromAPhraseAfterTheAddressIsConfirmed() {
        val words = core.generateMnemonic()
        val address = core.addressForMnemonic(words)
        rule.host(Screen.Welcome, Screen.ImportProfile)
        // Case and separators are normalised before the words are checked.
        rule.onNode(hasSetTextAction()).performTextInput(words.uppercase().replace(" ", " ,\n "))
        rule.onNodeWithText(str(R.string.wallet_import_mnemonic)).performScrollTo().performClick()
        // The derived address is shown for confirmation before any account exists; only the
        // confirm tap below creates one.
        rule.onNodeWithText(address, substring = true).assertExists()
        rule.onNodeWithText(str(R.string.wallet_confirm_continue)).performClick()
        awaitAccount()
        assertEquals(address, RalteNo.account!!.info().address)
    }

    @Test fun aBadPhraseShowsTheError() {
        rule.host(Screen.ImportProfile)
        // The phrase is twelve copies of a non-word.
        rule.onNode(hasSetTextAction()).performTextInput(List(12) { "zzzz" }.joinToString(" "))
        rule.onNodeWithText(str(R.string.wallet_import_mnemonic)).performScrollTo().performClick()
        // The message is formatted with an empty detail and matched as a substring, so the check
        // does not depend on the core's error text.
        rule.onNodeWithText(str(R.string.wallet_derive_failed, ""), substring = true).assertExists()
        // A failed import leaves no active account.
        assertNull(RalteNo.accountId.value)
    }

    @Test fun restoresABackupWrittenByExportBackup() {
        val words = core.generateMnemonic()
        val backup = runBlocking {
            // The account is made, named and exported directly through the core and then removed,
            // so the restore has to recreate it rather than find it still there.
            val id = core.addAccount(words, null)
            core.account(id).setProfile("Bob", null)
            core.account(id).exportBackup(context.cacheDir.path, null).also { core.removeAccount(id) }
        }
        // The registry built by answering returns the exported backup's Uri when the screen asks
        // for a file.
        rule.host(Screen.Welcome, registry = answering(Uri.fromFile(File(backup))))
        rule.onNodeWithText(str(R.string.onboarding_alternative_logins).uppercase(Locale.ROOT)).performClick()
        rule.onNodeWithText(str(R.string.import_backup_title)).performClick()
        // Without a passphrase the backup is locked by the account's own recovery phrase.
        rule.waitFor(hasText(str(R.string.wallet_mnemonic_input_hint)))
        rule.onNode(hasSetTextAction()).performTextInput(words)
        rule.onNodeWithText(str(R.string.ok)).performClick()
        awaitAccount()
        assertEquals("Bob", RalteNo.account!!.info().name)
        assertEquals(core.addressForMnemonic(words), RalteNo.account!!.info().address)
    }
}
