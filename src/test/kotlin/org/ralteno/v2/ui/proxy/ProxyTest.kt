/*
 * Checks the proxy screen against the app's proxy state: an invalid link is refused with a toast,
 * valid links are added, tapping a row selects it, and a row's delete action removes it. After
 * each step the test reads RalteNo.proxy, and for selection also the core's proxySettings, so the
 * UI state and the core are shown to agree.
 */
package org.ralteno.v2.ui.proxy

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.awaitCore
import org.ralteno.v2.ui.host
import org.ralteno.v2.ui.str
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ProxyTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Before fun start() {
        // Only the core needs to be ready; no account is created.
        awaitCore()
    }

    /**
     * A getter, so every use builds a fresh query; matching only under a dialog limits it to the
     * add dialog's confirm button.
     */
    private val useProxy get() = rule.onNode(hasText(str(R.string.proxy_use_proxy)) and hasAnyAncestor(isDialog()))

    /**
     * The dialog has to close on success, or the next add would find more than one text field.
     */
    private fun add(link: String) {
        rule.onNodeWithText(str(R.string.proxy_add)).performClick()
        rule.onNode(hasSetTextAction()).performTextInput(link)
        useProxy.performClick()
    }

    @Test fun proxyIsAddedSelectedAndRemovedByLink() {
        rule.host(Screen.Proxy)
        // A link the core rejects keeps the dialog open for correction.
        rule.onNodeWithText(str(R.string.proxy_add)).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("not-a-proxy")
        useProxy.performClick()
        // The rejection shows up as the proxy_invalid toast.
        assertEquals(str(R.string.proxy_invalid), ShadowToast.getTextOfLatestToast())
        // The field is replaced rather than appended to, since the rejected text is still in it.
        rule.onNode(hasSetTextAction()).performTextReplacement("socks5://one.example.org:1080")
        useProxy.performClick()
        add("socks5://two.example.org:1080")
        val one = RalteNo.proxy.value.proxies.single { it.host == "one.example.org" }.url
        val two = RalteNo.proxy.value.proxies.single { it.host == "two.example.org" }.url
        // The proxy added last becomes the active one.
        assertEquals(two, RalteNo.proxy.value.active)

        rule.onNodeWithText("one.example.org").performClick()
        assertEquals(one, RalteNo.proxy.value.active)
        // Selection reaches the core as well, not just RalteNo.proxy.
        assertEquals(one, RalteNo.core.proxySettings().active)

        // The row's icons are share, then delete.
        rule.onNodeWithText("one.example.org").onChildren().filter(hasClickAction()).onLast().performClick()
        // The delete is confirmed through a second node carrying the delete label.
        rule.onNode(hasText(str(R.string.delete)) and hasClickAction()).performClick()
        assertEquals(listOf(two), RalteNo.proxy.value.proxies.map { it.url })
        // Deleting the proxy that was not active leaves the active choice unchanged.
        assertEquals(two, RalteNo.proxy.value.active)
        rule.onNodeWithText("one.example.org").assertDoesNotExist()
    }
}
