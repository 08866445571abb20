package org.ralteno.v2

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.NavHost
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.ScreenContent
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.proxy.parseProxyLink
import org.ralteno.v2.ui.qr.ScanResult

/** Root of the UI. Owns the layered navigation and the first-run /
 *  deep-link routing: no account → Welcome; account → ChatList; a pending
 *  link → ScanResult (the link waits in [RalteNo.pendingLink] until an
 *  account exists, unless it is a proxy link). */
@Composable
private fun Root() {
    val accountId by RalteNo.accountId.collectAsState()
    val pendingLink by RalteNo.pendingLink.collectAsState()
    val pendingChat by RalteNo.pendingChat.collectAsState()
    val pendingShare by RalteNo.pendingShare.collectAsState()
    // rememberSaveable restores the saved stack after recreation; the initializer runs only when
    // nothing was saved.
    val nav = rememberSaveable(saver = Navigator.Saver) {
        Navigator(listOf(if (accountId != null) Screen.ChatList else Screen.Welcome))
    }
    val context = LocalContext.current

    // Track the last-seen account so a changed account resets the stack.
    var lastAccount by remember { mutableStateOf(accountId) }
    // lastAccount starts equal to the first accountId, so a restored stack rooted at ChatList
    // survives the first run.
    LaunchedEffect(accountId) {
        if (accountId == null) {
            if (nav.stack.first() != Screen.Welcome) nav.reset(Screen.Welcome)
        } else if (accountId != lastAccount || nav.stack.first() != Screen.ChatList) {
            // New account or wrong root: start over at ChatList.
            nav.reset(Screen.ChatList)
        }
        // Updated only after the comparison above, which needs the previous value.
        lastAccount = accountId
    }

    // A pending chat id opens that chat, with ChatList underneath.
    LaunchedEffect(pendingChat, accountId) {
        val chatId = pendingChat ?: return@LaunchedEffect
        // The pending id is kept, so this effect runs again once accountId turns non-null.
        if (accountId == null) return@LaunchedEffect  // routes once logged in
        // Cleared before navigating, so the rerun that the null triggers returns early and the
        // chat is not pushed twice.
        RalteNo.pendingChat.value = null
        nav.reset(Screen.ChatList)
        nav.push(Screen.Chat(chatId))
    }

    // A pending share opens over ChatList once logged in.
    LaunchedEffect(pendingShare, accountId) {
        val share = pendingShare ?: return@LaunchedEffect
        if (accountId == null) return@LaunchedEffect
        // Cleared before pushing, for the same reason as pendingChat.
        RalteNo.pendingShare.value = null
        nav.reset(Screen.ChatList)
        nav.push(share)
    }

    // Android 13+ requires the runtime notification permission; ask once the
    // user is logged in.
    val notifyPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { Logx.i("notification permission granted=$it") }
    // Keyed on a boolean, so switching directly between two accounts does not ask again; only a
    // change between logged-out and logged-in does.
    LaunchedEffect(accountId != null) {
        if (accountId != null && Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Errors reported through RalteNo.errors are shown as toasts.
    LaunchedEffect(Unit) {
        // Collects for as long as Root stays composed; each error becomes one toast.
        RalteNo.errors.collect { toast(context, it) }
    }

    CompositionLocalProvider(LocalNav provides nav) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                // Keep content clear of the navigation bar inset.
                .navigationBarsPadding(),
        ) {
            // A different account rebuilds the navigation host.
            key(accountId) {
                NavHost(nav) { screen -> ScreenContent(screen) }
            }
        }

        // Deep links/invites wait for an account; a proxy invite is usable
        // logged-out.
        if (pendingLink != null && (accountId != null || parseProxyLink(pendingLink!!) != null)) {
            // Drawn after the Box, so it overlays the navigation host; clearing pendingLink in
            // onClose removes it.
            ScanResult(
                text = pendingLink!!,
                onDone = { RalteNo.pendingLink.value = null },
            )
        }
    }
}
