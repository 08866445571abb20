package org.ralteno.v2

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.ralteno.v2.notify.KeepAliveService
import org.ralteno.v2.notify.Shortcuts
import org.ralteno.v2.ui.INVITE_HOSTS
import org.ralteno.v2.ui.PROXY_SCHEMES
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.chat.importUri
import org.ralteno.v2.ui.common.toast

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.BLACK)
        )
        super.onCreate(savedInstanceState)
        // Hold the first frame until the engine reports it is ready.
        val content = findViewById<View>(android.R.id.content)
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
        // before it.
        lifecycleScope.launch {
            RalteNo.awaitReady()
            handleIntent(intent)
            if (Prefs.forceBackground) KeepAliveService.start(this@MainActivity)
            setContent { App() }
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
        val openAcc = intent.getIntExtra("account", -1)
        val openChat = intent.getIntExtra("chat", -1)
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
