package org.ralteno.v2.ui.chatlist

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import kotlinx.coroutines.runBlocking
import org.ralteno.v2.ComposableSingletonsMainActivity
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.awaitCore
import org.ralteno.v2.ui.newAccount
import org.ralteno.v2.ui.theme.RalteNoTheme
import org.ralteno.v2.ui.waitFor

/** The active Alice with Bob and Carol as contacts, on the core RalteNoApp opened for this test. */
class Trio {
    private val core = awaitCore()
    val bobId = newAccount("Bob", activate = false)
    val carol = core.account(newAccount("Carol", activate = false))
    val alice = core.account(newAccount("Alice"))
    val bobChat = runBlocking { alice.acceptInvite(core.account(bobId).inviteLink()) }
    val carolChat = runBlocking { alice.acceptInvite(carol.inviteLink()) }
}

/**
 * Shows the top of [stack] through the app's own Screen → composable mapping; a chat opened on
 * top is only recorded in the returned navigator.
 */
fun AndroidComposeTestRule<*, *>.show(vararg stack: Screen): Navigator {
    val nav = Navigator(stack.toList())
    setContent {
        RalteNoTheme(false) {
            CompositionLocalProvider(LocalNav provides nav) {
                val top = nav.top
                key(top) { if (top !is Screen.Chat) ComposableSingletonsMainActivity.screenContent(top) }
            }
        }
    }
    return nav
}

fun AndroidComposeTestRule<*, *>.waitFor(text: String) = waitFor(hasText(text))

/** Toolbar icon buttons in layout order (they carry no label). */
fun AndroidComposeTestRule<*, *>.buttons() =
    onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
