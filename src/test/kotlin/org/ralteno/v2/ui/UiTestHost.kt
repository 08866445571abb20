package org.ralteno.v2.ui

import android.content.Context
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.ralteno.v2.ComposableSingletonsMainActivity
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.RalteNoCore
import org.ralteno.v2.ui.theme.RalteNoTheme
import org.robolectric.shadows.ShadowLog

/* Test host for the onboarding, settings, proxy, QR, contacts and profile screens. */

val context: Context get() = ApplicationProvider.getApplicationContext()

fun str(id: Int, vararg args: Any): String = context.getString(id, *args)

/**
 * Waits until RalteNo has opened this test's core. RalteNo is one object for every test of a run,
 * so the previous test's core and readiness stay set until this test's start replaces them; its
 * log tells when it has. No account is active afterwards.
 */
fun awaitCore(): RalteNoCore {
    val deadline = System.currentTimeMillis() + 30_000
    while (ShadowLog.getLogsForTag("RalteNo").none { it.msg.startsWith("proxy enabled=") }) {
        check(System.currentTimeMillis() < deadline) { "core not started" }
        Thread.sleep(10)
    }
    RalteNo.accountId.value = null
    return RalteNo.core
}

/** A new account named [name]; [activate] makes it the active one, else it is only started. */
fun newAccount(name: String, activate: Boolean = true): Int = runBlocking {
    val id = RalteNo.core.addAccount(RalteNo.core.generateMnemonic(), null)
    RalteNo.core.account(id).setProfile(name, null)
    if (activate) RalteNo.activate(id) else RalteNo.core.account(id).start()
    id
}

/** A registry answering every launched contract with [result], as a picker returning it would. */
fun answering(result: Any?) = object : ActivityResultRegistry() {
    override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
        dispatchResult(requestCode, result)
    }
}

/** Shows the stack [screens] in the light theme; [registry] answers the screens' pickers. */
fun AndroidComposeTestRule<*, *>.host(vararg screens: Screen, registry: ActivityResultRegistry? = null): Navigator {
    val nav = Navigator(screens.toList())
    setContent {
        val owner = registry?.let { object : ActivityResultRegistryOwner { override val activityResultRegistry = it } }
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides (owner ?: LocalActivityResultRegistryOwner.current!!)) {
            RalteNoTheme(false) {
                CompositionLocalProvider(LocalNav provides nav) { NavHost(nav) { route(it) } }
            }
        }
    }
    return nav
}

/** The screens under test, through the app's own mapping; any other screen shows only its name. */
private val underTest = setOf(
    Screen.Welcome, Screen.CreateProfile, Screen.ImportProfile, Screen.Profile, Screen.Appearance, Screen.ChatsSettings,
    Screen.NotificationSettings, Screen.Blocked, Screen.Wallpaper, Screen.Connectivity, Screen.Proxy, Screen.Qr, Screen.Contacts, Screen.Log,
)

@Composable
private fun route(screen: Screen) =
    if (screen in underTest || screen is Screen.ChatProfile) ComposableSingletonsMainActivity.screenContent(screen)
    else Text(screen.toString())

/**
 * Waits until [condition] holds, running the main looper meanwhile: work the screens resume on
 * Dispatchers.Main (a Handler) does not run during the rule's own waitUntil.
 */
fun ComposeTestRule.await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        waitForIdle()
        Thread.sleep(10)
    }
}

/** Waits until a node matching [matcher] is shown. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher) = await { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/** The [i]th clickable node of the screen, in layout order: toolbar icons carry no label. */
fun ComposeTestRule.clickable(i: Int) = onAllNodes(hasClickAction())[i]
