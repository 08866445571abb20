/*
 * Renders the main chat list and the archive from one screen, which chooses its toolbar from the
 * current state (selection, search, account header or archive header), fills a shared lazy list
 * and shows at most one dialog, chosen by a string. The rows, the message search results, the
 * archived count and the account info all come from coreQuery calls that read the active account.
 * The selection is a set of chat ids. Each bulk action runs only on the selected chats that are in
 * the list now shown, then clears the selection. The same list composable also serves the chat
 * pickers in ShareScreens, with smaller composables drawing the rows, ticks, headers, the archive
 * entry, search hits and the bottom tabs.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package org.ralteno.v2.ui.chatlist

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.ChatSummary
import org.ralteno.v2.core.Message
import org.ralteno.v2.core.MessageState
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.chat.MuteDialog
import org.ralteno.v2.ui.chat.highlighted
import org.ralteno.v2.ui.common.Avatar
import org.ralteno.v2.ui.common.ChatAvatar
import org.ralteno.v2.ui.common.MenuItem
import org.ralteno.v2.ui.common.OverflowMenu
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.ToolbarIcon
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.contacts.SearchToolbar
import org.ralteno.v2.ui.listTime
import org.ralteno.v2.ui.proxy.ProxyToolbarIcon
import org.ralteno.v2.ui.theme.FailedRed
import org.ralteno.v2.ui.theme.ListTicks
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.theme.fixedSp

/** The chats of the active account: header with the account switcher, search, selection actions, tabs. */
@Composable
fun ChatListScreen() = ChatsScreen(ListMode.Main)

/** The archived chats, with the same selection actions as the chat list. */
@Composable
fun ArchiveScreen() = ChatsScreen(ListMode.Archive)

/**
 * In Main mode the chats are loaded through account.chats with the search text. In Archive mode
 * all archived chats are loaded whatever the query, so there a search only adds message hits below
 * the rows.
 */
@Composable
private fun ChatsScreen(mode: ListMode) {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    // With no active account the screen returns before composing anything.
    val account = RalteNo.account ?: return
    val main = mode == ListMode.Main
    // null = not searching.
    var query by rememberSaveable { mutableStateOf<String?>(null) }
    // Held with plain remember, unlike the query, so the selection does not survive a
    // configuration change while a search does.
    var selected by remember { mutableStateOf(emptySet<Int>()) }
    var dialog by remember { mutableStateOf<String?>(null) }   // null | "accounts" | "delete" | "mute"
    // A query of only spaces trims to empty: it loads like no search, while query stays non-null
    // and the search toolbar stays open.
    val q = query.orEmpty().trim()
    // null until loaded, so no empty hint shows before the first answer.
    val loaded by coreQuery<List<ChatSummary>?>(null, mode, q) {
        // An empty search passes null, so the call is not narrowed by text.
        if (main) account.chats(q.ifEmpty { null }) else account.archivedChats()
    }
    val chats = loaded.orEmpty()
    // No message search runs while q is empty; the hits stay an empty list.
    val found by coreQuery(emptyList<Message>(), q) {
        if (q.isEmpty()) emptyList() else account.searchMessages(null, q)
    }
    // Counted only in Main mode, where it decides the archive entry row and the empty hint; in
    // Archive mode it stays 0.
    val archived by coreQuery(0) { if (main) account.archivedChats().size else 0 }
    // account.info() is called once directly as the starting value, so the header has a name and
    // avatar before the query answers.
    val info by coreQuery(account.info()) { account.info() }
    // Only selected ids that are present in the current rows count. Example: selected {3, 7}, and
    // a new search leaves only chat 7 shown, so picked is [7] and chat 3 is left untouched by any
    // action.
    val picked = chats.filter { it.id in selected }
    // Logs how many chats are affected, runs action for each picked id in list order, then empties
    // the selection, which also ends selection mode.
    fun each(action: (Int) -> Unit) {
        Logx.i("chat list action on ${picked.size} chats")
        picked.forEach { action(it.id) }
        selected = emptySet()
    }
    fun toggle(id: Int) {
        // Adds or removes one id; toggling 5 in {5} gives the empty set, which turns the selection
        // toolbar and back handling off again.
        selected = if (id in selected) selected - id else selected + id
    }

    // Back first ends a selection, then a search.
    BackHandler(selected.isNotEmpty() || query != null) {
        if (selected.isNotEmpty()) selected = emptySet() else query = null
    }
    Column(Modifier.fillMaxSize().background(c.background)) {
        // The branches are checked in order, so a selection hides the search field even though the
        // query itself is kept, and the account header only shows when nothing is selected and no
        // search is open.
        when {
            selected.isNotEmpty() -> RalteNoToolbar(
                title = selected.size.toString(),
                navIcon = R.drawable.ic_close_white_24dp,
                onBack = { selected = emptySet() },
                trailing = {
                    // Pins when any picked chat is unpinned, else unpins.
                    val pin = picked.any { !it.pinned }
                    if (main) ToolbarIcon(if (pin) R.drawable.ic_pin_white else R.drawable.ic_unpin_white, {
                        // pin is worked out once, so every picked chat gets the same value: one
                        // pinned and one unpinned chat gives pin = true and both end up pinned.
                        each { account.setPinned(it, pin) }
                    })
                    ToolbarIcon(if (main) R.drawable.ic_archive_white_24dp else R.drawable.ic_unarchive_white_24dp, {
                        val n = picked.size
                        // main is passed as the new archived flag: true archives from the chat
                        // list, false unarchives from the archive, and the toast uses the matching
                        // plural with the count taken just before.
                        each { account.setArchived(it, main) }
                        toast(context, context.resources.getQuantityString(
                            if (main) R.plurals.chat_archived else R.plurals.chat_unarchived, n, n))
                    })
                    ToolbarIcon(R.drawable.ic_delete_white_24dp, { dialog = "delete" })
                    val mute = picked.any { !it.muted }
                    OverflowMenu(listOf(
                        MenuItem(stringResource(R.string.mark_as_read)) { each { account.markRead(it) } },
                        MenuItem(stringResource(if (mute) R.string.menu_mute else R.string.menu_unmute)) {
                            if (mute) dialog = "mute" else each { account.unmute(it) }
                        },
                    ))
                },
            )
            // The raw typed text goes into query; back sets it to null, which ends the search and
            // brings back the previous toolbar.
            query != null -> SearchToolbar(query.orEmpty(), { query = it }, onBack = { query = null })
            // Main-mode header, shown only with no selection and no search open.
            main -> Row(
                Modifier.fillMaxWidth().background(c.toolbar).statusBarsPadding().height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The account's avatar and name open the account switcher.
                Row(
                    Modifier.weight(1f).fillMaxHeight().clickable { dialog = "accounts" }.padding(start = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(info.name, info.avatarPath, 36.dp)
                    Spacer(Modifier.width(14.dp))
                    Text(info.name, color = Color.White, fontSize = fixedSp(20f), fontWeight = FontWeight.Medium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                ProxyToolbarIcon()
                ToolbarIcon(R.drawable.ic_qr_code, { nav.push(Screen.Qr) })
                // Setting an empty string, not null, is what opens the search toolbar.
                ToolbarIcon(R.drawable.ic_search_white_24dp, { query = "" })
                // The main list passes false to markAllRead; the archive menu below passes true.
                OverflowMenu(listOf(
                    MenuItem(stringResource(R.string.mark_all_as_read)) { account.markAllRead(false) },
                    MenuItem(stringResource(R.string.menu_all_media)) { nav.push(Screen.AllMedia) },
                    MenuItem(stringResource(R.string.invite_friends)) {
                        // The shared text is the invite sentence, a newline, then the account's
                        // invite link, offered through the system share chooser with no title.
                        val text = context.getString(R.string.invite_friends_text) + "\n" + account.inviteLink()
                        context.startActivity(Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
                    },
                ))
            }
            else -> RalteNoToolbar(
                title = stringResource(R.string.chat_archived_label),
                onBack = { nav.pop() },
                trailing = {
                    OverflowMenu(listOf(
                        MenuItem(stringResource(R.string.mark_all_as_read)) { account.markAllRead(true) },
                    ))
                },
            )
        }
        // Takes all the height left between the toolbar and the tabs.
        Box(Modifier.weight(1f)) {
            ChatList(
                mode, chats, selected,
                header = if (q.isNotEmpty() && chats.isNotEmpty()) {
                    pluralStringResource(R.plurals.n_chats, chats.size, chats.size)
                } else null,
                onLongClick = { toggle(it.id) },
                extra = {
                    if (main && q.isEmpty() && archived > 0) item {
                        ArchivedRow(archived) { nav.push(Screen.Archive) }
                    }
                    if (found.isNotEmpty()) {
                        item { SectionHeader(pluralStringResource(R.plurals.n_messages, found.size, found.size)) }
                        // Message items use a "m"-prefixed key, so they stay distinct from the
                        // chat rows, which are keyed by chat id.
                        items(found, key = { "m${it.id}" }) { m -> FoundRow(m, q) { nav.push(Screen.Chat(m.chatId)) } }
                    }
                    val empty = loaded != null && chats.isEmpty() && found.isEmpty()
                    if (empty && (!main || archived == 0 || q.isNotEmpty())) item {
                        Text(
                            when {
                                q.isNotEmpty() -> stringResource(R.string.search_no_result_for_x, q)
                                main -> stringResource(R.string.v2_chat_list_empty)
                                else -> stringResource(R.string.archive_empty_hint)
                            },
                            Modifier.fillMaxWidth().padding(32.dp), color = c.hint, fontSize = 16.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                },
            ) {
                // While selecting, a tap adds or removes the chat.
                if (selected.isNotEmpty()) toggle(it.id) else nav.push(Screen.Chat(it.id))
            }
        }
        // The bottom tabs show only on the plain chat list: Main mode, nothing selected, no search
        // open.
        if (main && selected.isEmpty() && query == null) Tabs()
    }

    // Only one dialog can be open, since the state is a single string; each branch resets it to
    // null when closed.
    when (dialog) {
        "accounts" -> AccountSwitcher { dialog = null }
        "mute" -> MuteDialog({ dialog = null }) { until ->
            dialog = null
            // The dialog is closed first, then every picked chat is muted with the chosen until
            // value.
            each { account.mute(it, until) }
        }
        "delete" -> if (picked.isNotEmpty()) RalteNoDialog(
            onDismiss = { dialog = null },
            message = picked.singleOrNull()?.let { stringResource(R.string.ask_delete_named_chat, chatName(it)) }
                ?: pluralStringResource(R.plurals.ask_delete_chat, picked.size, picked.size),
            negative = stringResource(R.string.cancel) to { dialog = null },
            confirm = stringResource(R.string.delete) to {
                dialog = null
                // Closes the dialog, then deletes each picked chat and clears the selection.
                each { account.deleteChat(it) }
            },
            confirmColor = FailedRed,
        )
    }
}

/**
 * The one list behind the chat list, the archive and the chat pickers: rows of [chats] (without
 * the device chat and requests in [ListMode.Forward]), then [extra].
 */
@Composable
internal fun ChatList(
    mode: ListMode,
    chats: List<ChatSummary>,
    selected: Set<Int> = emptySet(),
    header: String? = null,
    onLongClick: ((ChatSummary) -> Unit)? = null,
    extra: LazyListScope.() -> Unit = {},
    onClick: (ChatSummary) -> Unit,
) {
    // Forward mode hides the device chat and contact requests from the rows; other modes show the
    // list as given.
    val shown = if (mode == ListMode.Forward) chats.filter { !it.isDevice && !it.isRequest } else chats
    LazyColumn(Modifier.fillMaxSize()) {
        // Order in the list: the optional header, then one row per chat keyed by chat id, then
        // whatever extra adds.
        header?.let { item { SectionHeader(it) } }
        items(shown, key = { it.id }) { chat ->
            ChatRow(chat, chat.id in selected, onLongClick?.let { f -> { f(chat) } }) { onClick(chat) }
        }
        extra()
    }
}

@Composable
private fun chatName(chat: ChatSummary): String = when {
    chat.isSelf -> stringResource(R.string.saved_messages)
    chat.isDevice -> stringResource(R.string.device_talk)
    else -> chat.name
}

@Composable
private fun ChatRow(chat: ChatSummary, selected: Boolean, onLongClick: (() -> Unit)?, onClick: () -> Unit) {
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    // Background by priority: selected, then pinned, then transparent.
    Row(
        Modifier.fillMaxWidth().height(72.dp)
            .background(if (selected) c.selected else if (chat.pinned) c.pinned else Color.Transparent)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatAvatar(chat.name, chat.avatarPath, chat.isSelf, 52.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(chatName(chat), Modifier.weight(1f), color = c.text, fontSize = 16.sp,
                    fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (chat.muted) {
                    Icon(painterResource(R.drawable.ic_volume_off_grey600_18dp), null,
                        Modifier.padding(horizontal = 4.dp).size(16.dp), tint = c.preview)
                }
                // A tick is drawn only when the last message is the user's own and has a state.
                if (chat.lastFromMe) chat.lastState?.let { DeliveryIcon(it, ListTicks, Modifier.size(18.dp)) }
                Text(listTime(context, chat.lastTime), color = c.preview, fontSize = 13.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A draft wins over the last message; in groups the last message names its sender.
                val preview = when {
                    chat.draft != null -> stringResource(R.string.draft) + ": " + chat.draft
                    // In a group the preview reads "sender: text"; a missing text gives just
                    // "sender: ".
                    chat.lastSender != null -> chat.lastSender + ": " + chat.lastText.orEmpty()
                    else -> chat.lastText.orEmpty()
                }
                Text(preview, Modifier.weight(1f), color = c.preview, fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (chat.isRequest) Text(stringResource(R.string.chat_request_label), color = c.badge, fontSize = 13.sp)
                if (chat.pinned) {
                    Icon(painterResource(R.drawable.ic_pinned_chatlist), null, Modifier.size(18.dp), tint = c.preview)
                }
                // The badge appears only for unread counts above 0, greyed with the muted badge
                // color when the chat is muted.
                if (chat.unread > 0) {
                    Text(
                        chat.unread.toString(),
                        Modifier.padding(start = 6.dp)
                            .background(if (chat.muted) c.badgeMuted else c.badge, CircleShape)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        color = Color.White, fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/** Delivery tick of an outgoing message; nothing for incoming ones. */
@Composable
fun DeliveryIcon(state: MessageState, tint: Color, modifier: Modifier = Modifier) {
    // Sent and Delivered share one icon. Any other state returns before drawing, so nothing is
    // shown.
    val icon = when (state) {
        MessageState.Pending -> R.drawable.ic_delivery_status_sending
        MessageState.Sent, MessageState.Delivered -> R.drawable.ic_delivery_status_sent
        MessageState.Read -> R.drawable.ic_delivery_status_read
        MessageState.Failed -> R.drawable.ic_delivery_status_failed
        else -> return
    }
    // Failed is always drawn in FailedRed, whatever tint the caller passes.
    Icon(painterResource(icon), null, modifier, tint = if (state == MessageState.Failed) FailedRed else tint)
}

@Composable
private fun SectionHeader(text: String) {
    // A full-width band in the divider color, used for the chat count and the message count.
    Text(text, Modifier.fillMaxWidth().background(LocalRalteNoColors.current.divider)
        .padding(horizontal = 16.dp, vertical = 6.dp), color = LocalRalteNoColors.current.preview, fontSize = 14.sp)
}

@Composable
private fun ArchivedRow(count: Int, onClick: () -> Unit) {
    val c = LocalRalteNoColors.current
    Row(
        Modifier.fillMaxWidth().height(56.dp).clickable(onClick = onClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(R.drawable.ic_archive_outline_24dp), null, tint = c.preview)
        Spacer(Modifier.width(16.dp))
        Text(stringResource(R.string.chat_archived_label), Modifier.weight(1f), color = c.text, fontSize = 16.sp)
        // The archived chat count is shown at the end of the row.
        Text(count.toString(), color = c.preview, fontSize = 14.sp)
    }
}

/** A message found by the search, its match in bold. */
@Composable
private fun FoundRow(m: Message, query: String, onClick: () -> Unit) {
    val c = LocalRalteNoColors.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the sender name is passed, with no image path, so the avatar is built from the name
        // alone.
        Avatar(m.senderName, null, 40.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row {
                Text(m.senderName, Modifier.weight(1f), color = c.text, fontSize = 16.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                Text(listTime(LocalContext.current, m.time), color = c.preview, fontSize = 13.sp)
            }
            // The message text is passed with the query to highlighted, cut to one line.
            Text(highlighted(m.text, query), color = c.preview, fontSize = 14.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Bottom bar: contacts, wallet, square, settings. */
@Composable
private fun Tabs() {
    val nav = LocalNav.current
    Row(Modifier.fillMaxWidth().height(56.dp).background(LocalRalteNoColors.current.background)) {
        // Four destinations, each a equal-width cell that pushes its screen; the label only serves
        // as the image's content description.
        listOf(
            Triple(R.drawable.ic_tab_contacts, R.string.menu_new_chat, Screen.Contacts),
            Triple(R.drawable.ic_wallet_24dp, R.string.wallet_receive, Screen.Receive),
            Triple(R.drawable.ic_tab_square, R.string.square_title, Screen.Square),
            Triple(R.drawable.ic_tab_settings, R.string.menu_settings, Screen.Settings),
        ).forEach { (icon, label, screen) ->
            Box(
                Modifier.weight(1f).fillMaxHeight().clickable { nav.push(screen) },
                contentAlignment = Alignment.Center,
            ) {
                Image(painterResource(icon), stringResource(label), Modifier.size(26.dp))
            }
        }
    }
}
