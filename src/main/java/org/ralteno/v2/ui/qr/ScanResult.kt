/*
 * Picks one dialog to show for scanned QR text, trying interpretations in a fixed order: an
 * invite, then a proxy link (tried only when no invite parsed), then an http or https URL, else
 * plain text. Two remembered states, working and error, take precedence over the offer dialogs: an
 * error dialog beats the progress dialog, which beats the rest. Confirming an invite sets working,
 * calls acceptInvite in a coroutine, then either opens the new chat or stores the failure text in
 * error. The URL and plain-text dialogs share one copy action that copies, toasts and finishes.
 */
package org.ralteno.v2.ui.qr

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.ProgressDialog
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.copyToClipboard
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.parseInvite
import org.ralteno.v2.ui.proxy.ProxyLinkDialog
import org.ralteno.v2.ui.proxy.parseProxyLink

/**
 * What to offer when a QR code was scanned. Anything we cannot use is shown back with
 * "copy" / "open" options.
 *
 * @param onDone called once the user is finished with this result (also on cancel).
 */
@Composable
fun ScanResult(text: String, onDone: () -> Unit) {
  val nav = LocalNav.current
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Writes to these from the coroutine cause recomposition, which switches the displayed dialog
  // through the when below.
  var working by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }

  // Keyed on text, so parsing reruns only when a different text is scanned, not on every
  // recomposition.
  val invite = remember(text) { parseInvite(text) }
  // Text that parses as an invite is never tried as a proxy link, so the invite branch wins.
  val proxy = remember(text) { if (invite == null) parseProxyLink(text) else null }

  // Label and action pair, used as the neutral button of the URL dialog and as the confirm button
  // of the plain-text dialog.
  val copyAction =
    stringResource(R.string.global_menu_edit_copy_desktop) to
      remember(context, text, onDone) {
        {
          copyToClipboard(context, text)
          toast(context, context.getString(R.string.copied_to_clipboard))
          onDone()
        }
      }

  when {
    // Checked before working, so a failed invite shows its message even while the progress branch
    // would also match.
    error != null ->
      RalteNoDialog(
        title = stringResource(R.string.error),
        message = error,
        confirm = stringResource(R.string.ok) to onDone,
        onDismiss = onDone,
      )

    working -> ProgressDialog(stringResource(R.string.one_moment))

    invite != null -> {
      val question =
        if (invite.group != null) stringResource(R.string.qrscan_ask_join_group, invite.group)
        else stringResource(R.string.ask_start_chat_with, invite.name)
      RalteNoDialog(
        message = question,
        confirm =
          stringResource(R.string.ok) to
            remember(scope, invite, nav, onDone) {
              {
                val account = RalteNo.account
                // Without an account the click does nothing and the dialog stays open.
                if (account != null) {
                  working = true
                  scope.launch {
                    runCatching { account.acceptInvite(invite.link) }
                      .onSuccess { chatId ->
                        Logx.i("invite accepted chat=$chatId group=${invite.group != null}")
                        working = false
                        onDone()
                        // replace QR / contacts with the new chat, otherwise push it
                        if (nav.top == Screen.Qr || nav.top == Screen.Contacts) {
                          nav.replace(Screen.Chat(chatId))
                        } else {
                          nav.push(Screen.Chat(chatId))
                        }
                      }
                      .onFailure { ex ->
                        Logx.w("invite failed", ex)
                        working = false
                        // Falls back to toString when the exception has no message, so error is
                        // never set back to null here and the error branch is taken.
                        error = ex.message ?: ex.toString()
                      }
                  }
                }
              }
            },
        negative = stringResource(R.string.cancel) to onDone,
        onDismiss = onDone,
      )
    }

    proxy != null -> ProxyLinkDialog(link = text, info = proxy, onDone = onDone)

    text.startsWith("http://") || text.startsWith("https://") ->
      RalteNoDialog(
        message = stringResource(R.string.qrscan_contains_url, text),
        confirm =
          stringResource(R.string.open) to
            remember(context, text, onDone) {
              {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(text)))
                onDone()
              }
            },
        negative = stringResource(R.string.cancel) to onDone,
        neutral = copyAction,
        onDismiss = onDone,
      )

    else ->
      RalteNoDialog(
        message = stringResource(R.string.qrscan_contains_text, text),
        confirm = copyAction,
        negative = stringResource(R.string.cancel) to onDone,
        onDismiss = onDone,
      )
  }
}
