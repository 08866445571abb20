/*
 * Lets the user pick a chat to forward messages to, send a contact card to, or deliver a share
 * from another app to. Each public screen hands a title, an optional confirmation text and a
 * suspending send action to one picker composable. The picker shows the chat list in Forward mode
 * with search. A tap either sends at once or, when a confirmation text is given, stores the chat
 * as pending, which shows a dialog. Sending runs in a coroutine tied to the screen and replaces it
 * with the chat on success, or logs and shows a toast on failure.
 */
package org.ralteno.v2.ui.chatlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.ChatSummary
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.ToolbarIcon
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.contacts.SearchToolbar
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/** Picks a chat, asks, forwards [msgIds] there and opens it. */
@Composable
fun ForwardScreen(msgIds: List<Int>) =
    PickChatScreen(stringResource(R.string.forward_to), stringResource(R.string.ask_forward)) { account, chatId ->
        account.forward(msgIds, chatId)
    }

/** Picks a chat, sends the contact's card there and opens it. */
@Composable
fun ShareContactScreen(contactId: Int) =
    PickChatScreen(stringResource(R.string.chat_share_with_title), null) { account, chatId ->
        account.sendVcard(chatId, contactId)
    }

/** Sends a share from another app (text, then each file) to the picked or preselected chat and opens it. */
@Composable
fun ShareScreen(share: Screen.Share) =
    PickChatScreen(
        stringResource(R.string.chat_share_with_title), stringResource(R.string.ask_send_files_to_chat), share.chatId,
    ) { account, chatId ->
        if (!share.text.isNullOrBlank()) account.sendText(chatId, share.text, null)
        // Files and MIME types are paired by index; a file with no type at its index is sent as a
        // plain file. Any non-blank text is sent before the files.
        share.files.forEachIndexed { i, path ->
            account.sendMedia(chatId, kindOf(share.mimes.getOrNull(i)), path, "", null, null)
        }
    }

/**
 * image/gif is checked before the image/ prefix, since it would match that too: image/gif gives
 * Gif, image/png gives Image, text/plain or null gives File.
 */
private fun kindOf(mime: String?): MessageKind = when {
    mime == null -> MessageKind.File
    mime == "image/gif" -> MessageKind.Gif
    mime.startsWith("image/") -> MessageKind.Image
    mime.startsWith("video/") -> MessageKind.Video
    mime.startsWith("audio/") -> MessageKind.Audio
    else -> MessageKind.File
}

/**
 * The chat list as a picker: a tap (after [ask], when given) runs [send] for that chat, then the
 * chat replaces this screen. A [preselected] chat is asked about at once.
 */
@Composable
private fun PickChatScreen(
    title: String,
    ask: String?,
    preselected: Int? = null,
    send: suspend (RalteNoAccount, Int) -> Unit,
) {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val account = RalteNo.account ?: return
    // null = not searching.
    var query by rememberSaveable { mutableStateOf<String?>(null) }
    // Starting from preselected makes the confirmation dialog open on the first composition,
    // before any tap.
    var pending by remember { mutableStateOf(preselected) }
    // The query is trimmed and a blank one becomes null, so an open but empty search lists all
    // chats.
    val chats by coreQuery(emptyList<ChatSummary>(), query) { account.chats(query?.trim()?.ifEmpty { null }) }
    // pending is cleared first, so the dialog closes before sending starts. The scope belongs to
    // this composition, so leaving the screen cancels a send that is still running.
    fun go(chatId: Int) {
        pending = null
        scope.launch {
            runCatching { send(account, chatId) }
                .onSuccess { nav.replace(Screen.Chat(chatId)) }
                .onFailure {
                    Logx.w("send to chat $chatId failed", it)
                    // The exception's message is shown when it has one, else a generic error text.
                    toast(context, it.message ?: context.getString(R.string.error))
                }
        }
    }

    Column(Modifier.fillMaxSize().background(LocalRalteNoColors.current.background)) {
        // Copied into a local so the null check holds for the branches below.
        val q = query
        if (q == null) {
            RalteNoToolbar(title, onBack = { nav.pop() }, trailing = {
                ToolbarIcon(R.drawable.ic_search_white_24dp, { query = "" })
            })
        } else {
            SearchToolbar(q, { query = it }, onBack = { query = null })
        }
        // Forward mode with no selection or long press; a tap sends at once when there is nothing
        // to ask, otherwise it opens the dialog.
        ChatList(ListMode.Forward, chats) { if (ask == null) go(it.id) else pending = it.id }
    }

    // Dismissing or cancelling just clears pending; only OK sends to the chat captured here.
    pending?.let { chatId ->
        RalteNoDialog(
            onDismiss = { pending = null },
            message = ask,
            negative = stringResource(R.string.cancel) to { pending = null },
            confirm = stringResource(R.string.ok) to { go(chatId) },
        )
    }
}
