package org.ralteno.v2

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.ralteno.v2.notify.KeepAliveService
import org.ralteno.v2.notify.Notifier
import org.ralteno.v2.notify.Shortcuts
import org.ralteno.v2.ui.INVITE_HOSTS
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.NavHost
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.PROXY_SCHEMES
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.chat.importUri
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.proxy.parseProxyLink
import org.ralteno.v2.ui.qr.ScanResult


class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.BLACK)
        )
        super.onCreate(savedInstanceState)
        // Hold the first frame until the engine reports it is ready.
        val content = findViewById<View>(android.R.id.content)!!
        content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Returning false cancels this frame, so nothing is drawn until ready turns true.
                // The listener then removes itself so later frames draw normally.
                if (!RalteNo.ready.value) return false
                content.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })
        // The content is set only after the engine is ready, and the launch intent is handled
        // before it, on the first creation only: a recreated activity restores its stack instead.
        lifecycleScope.launch {
            RalteNo.awaitReady()
            if (savedInstanceState == null) handleIntent(intent)
            if (Prefs.forceBackground) KeepAliveService.start(this@MainActivity)
            setContent(content = ComposableSingletonsMainActivity.themedRoot)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lifecycleScope.launch {
            // A new intent can arrive before the engine is ready, so it waits the same way as the
            // launch intent.
            RalteNo.awaitReady()
            handleIntent(intent)
        }
    }

    private suspend fun handleIntent(intent: Intent?) {
        intent ?: return
        val openAcc = intent.getIntExtra(Notifier.EXTRA_ACCOUNT, -1)
        val openChat = intent.getIntExtra(Notifier.EXTRA_CHAT, -1)
        // Share actions take precedence over any account or chat extras on the same intent.
        if (intent.action == Intent.ACTION_SEND ||
            intent.action == Intent.ACTION_SEND_MULTIPLE
        ) {
            receiveShare(intent)
        } else if (openAcc >= 0 && openChat >= 0) {
            Logx.i("open chat acc=$openAcc chat=$openChat")
            // Same account already active: just open the chat
            if (RalteNo.accountId.value == openAcc) {
                RalteNo.pendingChat.value = openChat
            } else RalteNo.activate(openAcc).also { RalteNo.pendingChat.value = openChat }
        } else if (
            intent.action == Intent.ACTION_VIEW && (intent.data?.host in INVITE_HOSTS || intent.data?.scheme in PROXY_SCHEMES)
        ) {
            Logx.i("link opened scheme=${intent.data?.scheme}")
            RalteNo.pendingLink.value = intent.data.toString()
        }
    }

    private fun receiveShare(intent: Intent) {
        val uris: List<Uri> = if (intent.action == Intent.ACTION_SEND_MULTIPLE)
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) ?: emptyList()
        else
            listOfNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM))
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        // Direct-share target: account and chat
        val direct = Shortcuts.parse(intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID))
        Logx.i("share received files=${uris.size} text=${text != null} direct=${direct != null}")
        lifecycleScope.launch {
            // Import the shared files off the main thread
            val imported = withContext(Dispatchers.IO) {
                // Each file fails on its own. A failure is logged and dropped, and the other files
                // are still imported.
                uris.mapNotNull {
                    try {
                        importUri(this@MainActivity, it)
                    } catch (e: Throwable) {
                        Logx.w("share import failed", e)
                        null
                    }
                }
            }
            // If only some files fail, the user gets an error toast but the rest are still shared.
            if (imported.size < uris.size) toast(this@MainActivity, getString(R.string.error))
            if (imported.isEmpty() && text.isNullOrBlank()) return@launch
            // The account switch happens before the share is published, so the share goes to the
            // direct-share target's account.
            if (direct != null && direct.first != RalteNo.accountId.value) RalteNo.activate(direct.first)
            RalteNo.pendingShare.value = Screen.Share(
                text = text,
                files = imported.map { it.first.path },
                mimes = imported.map { it.second },
                chatId = direct?.second
            )
        }
    }
}
/** Root of the UI. Owns the layered navigation and the first-run /
 *  deep-link routing: no account → Welcome; account → ChatList; a pending
 *  link → ScanResult (the link waits in [RalteNo.pendingLink] until an
 *  account exists, unless it is a proxy link). */
@Composable
internal fun Root() {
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
                .background(ComposeColor.Black)
                // Keep content clear of the navigation bar inset.
                .navigationBarsPadding(),
        ) {
            // A different account rebuilds the navigation host.
            key(accountId) {
                NavHost(nav) { screen -> ComposableSingletonsMainActivity.screenContent(screen) }
            }
        }

        // Deep links/invites wait for an account; a proxy invite is usable
        // logged-out.
        if (pendingLink != null && (accountId != null || parseProxyLink(pendingLink!!) != null)) {
            // Drawn after the Box, so it overlays the navigation host; clearing pendingLink in
            // onDone removes it.
            ScanResult(
                text = pendingLink!!,
                onDone = { RalteNo.pendingLink.value = null },
            )
        }
    }
}
