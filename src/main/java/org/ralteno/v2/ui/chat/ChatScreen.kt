/*
 * Shows one chat and handles everything done inside it. All screen state lives in remembered
 * variables, and the messages come from a core query whose row limit grows as older pages are
 * needed. Effects load and save the draft, tell the notifier which chat is open, page older
 * messages, and on each new last message scroll the list and mark the chat read. Taps, menus and
 * dialogs call the account directly; most calls pass through `core`, which turns a failure into a
 * toast. `rowIndex` converts a message index into a list row, allowing for the "new messages" row.
 */
package org.ralteno.v2.ui.chat

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LifecycleStartEffect
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Chat
import org.ralteno.v2.core.Contact
import org.ralteno.v2.core.Delivery
import org.ralteno.v2.core.DownloadState
import org.ralteno.v2.core.MediaQuality
import org.ralteno.v2.core.Message
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.core.MessageState
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.notify.Notifier
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.chatlist.DeliveryIcon
import org.ralteno.v2.ui.common.Avatar
import org.ralteno.v2.ui.common.ChatAvatar
import org.ralteno.v2.ui.common.MenuItem
import org.ralteno.v2.ui.common.OverflowMenu
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.ToolbarIcon
import org.ralteno.v2.ui.common.copyToClipboard
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.contacts.ContactRow
import org.ralteno.v2.ui.contacts.SearchToolbar
import org.ralteno.v2.ui.dayHeader
import org.ralteno.v2.ui.editor.MediaSendScreen
import org.ralteno.v2.ui.media.MediaItem
import org.ralteno.v2.ui.media.MediaViewerScreen
import org.ralteno.v2.ui.media.isVideo
import org.ralteno.v2.ui.media.rememberStorageAccess
import org.ralteno.v2.ui.packets.openPacket
import org.ralteno.v2.ui.sameDay
import org.ralteno.v2.ui.settings.ChatWallpaper
import org.ralteno.v2.ui.shop.ShopEntry
import org.ralteno.v2.ui.theme.FailedRed
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.theme.fixedSp

/**
 * One chat: its header (or the selection or search bar), the messages over the wallpaper, and the
 * composer with the reply strip, attachment sheet and emoji panel (the request bar for a contact
 * request). [replyTo] opens the composer replying to that message.
 */
@Composable
fun ChatScreen(chatId: Int, replyTo: Int?) {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    // If there is no account or account id, the composable returns early and draws nothing.
    val account = RalteNo.account ?: return
    val accountId = RalteNo.accountId.value ?: return
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val storage = rememberStorageAccess()
    // Holds null until the first query result arrives; the screen body waits on it further down.
    val chat by coreQuery<Chat?>(null, chatId) { account.chat(chatId) }
    // The newest [limit] messages, oldest first; paging up raises the limit by 100.
    val limit = remember { mutableIntStateOf(100) }
    // Kept as the state object rather than a delegated value, so the collectors and `jumpTo` can
    // read `messages.value` at the time they run. `limit.intValue` is passed in with `chatId`, so
    // raising the limit is what reloads a larger page.
    val messages = coreQuery(emptyList<Message>(), chatId, limit.intValue) { account.messages(chatId, null, limit.intValue) }
    val transfers by RalteNo.transfers.collectAsState()
    val listState = rememberLazyListState()
    // Stays false until the first non-empty load has been scrolled into place; both the older-page
    // feed and the last-message effect branch on it.
    val initialScrollDone = remember { mutableStateOf(false) }
    // Id of the first message unread on opening, which gets the "new messages" row; -1 for none.
    val unreadMarker = remember { mutableStateOf(-1) }
    var text by remember { mutableStateOf("") }
    // The message the composer is replying to; it is cleared whenever a text or media send starts.
    var reply by remember { mutableStateOf<Message?>(null) }
    // Ids of the selected messages; a non-empty set switches the header to the selection toolbar
    // and makes a tap toggle selection.
    var selectedIds by remember { mutableStateOf(emptySet<Int>()) }
    // Id of the message to flash after a jump; the effect below clears it after two seconds.
    var highlight by remember { mutableStateOf<Int?>(null) }
    var emojiOpen by remember { mutableStateOf(false) }
    var attachOpen by remember { mutableStateOf(false) }
    // null | "mute" | "ephemeral" | "clear" | "delete" | "leave" | "deleteMessages" | "export" | "react" | "contact" | "sell"
    var dialog by remember { mutableStateOf<String?>(null) }
    var reactionsFor by remember { mutableStateOf<Int?>(null) }
    var deliveries by remember { mutableStateOf<List<Delivery>?>(null) }
    // `preview` opens the media send screen. `capture` holds the camera target's uri from before
    // the camera opens, and is copied into `preview` only if the capture succeeds.
    var preview by remember { mutableStateOf<SendPreview?>(null) }
    var capture by remember { mutableStateOf<SendPreview?>(null) }
    // Index into `media` of the item the full-screen viewer opens at; null while the viewer is
    // closed.
    var viewer by remember { mutableStateOf<Int?>(null) }
    // null while not searching.
    var query by remember { mutableStateOf<String?>(null) }
    // A null or blank query gives an empty list, so a freshly opened search bar shows nothing.
    // Otherwise the core's matches are ordered with `MessageIdDescending`.
    val found by coreQuery(emptyList<Message>(), query) {
        query?.takeIf { it.isNotBlank() }?.let { account.searchMessages(chatId, it).sortedWith(MessageIdDescending()) }.orEmpty()
    }

    // Loads the saved draft first, then the message named by `replyTo`; if that message cannot be
    // loaded, `reply` is left null.
    LaunchedEffect(chatId) {
        text = withContext(Dispatchers.IO) { DraftLoader(account, chatId)() }
        if (replyTo != null) reply = withContext(Dispatchers.IO) { runCatching { account.message(replyTo) }.getOrNull() }
    }
    // The lambda reads `text` when it runs at dispose, so whatever was typed last is saved. A
    // blank draft is stored as null, and a failure to save is ignored.
    DisposableEffect(chatId) {
        SaveDraftOnDispose { runCatching { account.setDraft(chatId, text.ifBlank { null }) } }
    }
    // While the chat is on screen its notifications give way to the in-chat sound.
    LifecycleStartEffect(accountId, chatId) {
        // Records this account and chat as the open one, then removes any notification already
        // showing for it.
        Notifier.openChat = accountId to chatId
        Notifier.cancel(context, accountId, chatId)
        // Clears the open chat only if it is still this one, so a chat that has since registered
        // itself is not cleared.
        onStopOrDispose { if (Notifier.openChat == accountId to chatId) Notifier.openChat = null }
    }
    LaunchedEffect(chatId) {
        // The feed holds -1 until the initial scroll is done, so a chat that opens at its top still
        // loads the older page.
        snapshotFlow { if (initialScrollDone.value) listState.firstVisibleItemIndex else -1 }
            .collect(LoadOlderCollector(chatId, initialScrollDone, messages, limit))
    }
    LaunchedEffect(chatId) {
        // Passes every change in viewport height, such as the keyboard opening, to
        // `ViewportHeightCollector`, with a fresh int holder and the list state.
        snapshotFlow { listState.layoutInfo.viewportSize.height }.collect(ViewportHeightCollector(Ref.IntRef(), listState))
    }
    // A new last message: the first load opens at the unread messages (or the newest), later ones
    // follow the bottom; the chat is then marked read (not before the first load, which shows
    // what was unread).
    val lastId = messages.value.lastOrNull()?.id
    // Runs again only when the newest message id changes. Loading an older page keeps the same
    // last message, so paging does not scroll the list or mark the chat read.
    LaunchedEffect(lastId) {
        val msgs = messages.value
        if (msgs.isEmpty()) return@LaunchedEffect
        if (!initialScrollDone.value) {
            // The first message in the `Incoming` state is treated as the first unread one, and
            // the marker row goes before it.
            val first = msgs.indexOfFirst { it.state == MessageState.Incoming }
            if (first >= 0) unreadMarker.value = msgs[first].id
            // For ids [10, 11, 12] with 11 the first incoming message, the marker is 11 and
            // `rowIndex` gives 1 + 1 = 2. Subtracting 1 gives row 1, the marker row, so the pill
            // appears at the top. With nothing incoming, the list scrolls to the last message's
            // row.
            listState.scrollToItem(if (first >= 0) rowIndex(msgs, first, unreadMarker.value) - 1 else rowIndex(msgs, msgs.lastIndex, -1))
            initialScrollDone.value = true
        } else if (msgs.last().outgoing || !listState.canScrollForward) {
            listState.animateScrollToItem(rowIndex(msgs, msgs.lastIndex, unreadMarker.value))
        }
        // Marking read happens after the scroll. A core failure is ignored, and the chat's
        // notification is then cancelled again.
        withContext(Dispatchers.IO) { runCatching { account.markRead(chatId) } }
        Notifier.cancel(context, accountId, chatId)
    }
    // Keyed on `highlight`, so a new jump restarts the two-second timer.
    LaunchedEffect(highlight) {
        if (highlight != null) {
            delay(2000)
            highlight = null
        }
    }

    // Runs the block right away on the caller's thread and shows the failure's message as a toast,
    // or an empty toast if it has none.
    fun core(block: () -> Unit) = runCatching(block).onFailure { toast(context, it.message ?: "") }
    fun toggle(m: Message) {
        selectedIds = if (m.id in selectedIds) selectedIds - m.id else selectedIds + m.id
    }
    // Scrolls to a message by id and loads older pages first if that message is not loaded yet.
    fun jumpTo(id: Int) = scope.launch {
        // A message above the loaded ones raises the limit a page at a time until it is loaded.
        var page = messages.value
        // The loop stops when the id is found or when a page returns fewer rows than the limit,
        // meaning nothing older remains. For example, limit 100 gives 100 rows without the id, so
        // the limit becomes 200; if that returns 150 rows, the loop stops.
        while (page.none { it.id == id } && page.size >= limit.intValue) {
            limit.intValue += 100
            page = withContext(Dispatchers.IO) { account.messages(chatId, null, limit.intValue) }
        }
        // If the id is still missing after all history is loaded, nothing happens.
        if (page.none { it.id == id }) return@launch
        // The direct fetch and the screen's query run separately, so this waits until the query's
        // list also contains the message before its index is computed.
        val loaded = snapshotFlow { messages.value }.first { list -> list.any { it.id == id } }
        highlight = id
        // The index is a position in `loaded`; the lambda also receives `messages` and
        // `unreadMarker` for the scroll.
        ScrollToRowLambda(listState, loaded.indexOfFirst { it.id == id }, messages, unreadMarker)()
    }
    // Starts the download on the IO dispatcher; a failure is reported as a toast through `core`.
    fun download(m: Message) = scope.launch(Dispatchers.IO) { core { account.download(m.id) } }
    // The text and reply are read and cleared before the coroutine starts, so the composer is
    // empty at once and a second tap finds nothing left to send.
    fun send() {
        val body = text.trim()
        if (body.isEmpty()) return
        val replyId = reply?.id
        text = ""
        reply = null
        scope.launch { SendTextLambda(account, chatId, body, replyId, context)() }
    }
    // `path` suspends and runs on the IO dispatcher inside the launched coroutine, so a file
    // import or resize does not block the caller. The reply id is taken now and the reply strip is
    // cleared.
    fun sendMedia(kind: MessageKind, caption: String = "", durationMs: Int? = null, path: suspend () -> String) {
        val replyId = reply?.id
        reply = null
        scope.launch {
            runCatching { account.sendMedia(chatId, kind, withContext(Dispatchers.IO) { path() }, caption, replyId, durationMs) }
                .onFailure {
                    Logx.e("send media failed chat=$chatId", it)
                    // `uploadError` maps the core's error message to a localized string.
                    toast(context, uploadError(context, it))
                }
        }
    }

    // The camera writes into `capture`'s uri; a cancelled or failed capture leaves `preview`
    // unchanged.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (ok) preview = capture }
    val takeVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok -> if (ok) preview = capture }
    // A denied permission, or a missing target, only shows the camera explanation toast. Otherwise
    // photo or video capture opens according to the target's `isVideo` flag.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val target = capture
        if (!granted || target == null) toast(context, context.getString(R.string.perm_explain_access_to_camera_denied))
        else if (target.isVideo) takeVideo.launch(target.uri) else takePicture.launch(target.uri)
    }
    // The picked media's type comes from the content resolver; a missing type is passed as an
    // empty string, so `isVideo` decides from that.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { preview = SendPreview(it, isVideo(context.contentResolver.getType(it).orEmpty())) }
    }
    // The chosen document is imported into the chat's storage first, and the path of the resulting
    // file is sent as a File message.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { sendMedia(MessageKind.File) { importChatUri(context, it).first.path } }
    }

    val msgs = messages.value
    // Used to look up quoted messages and the message behind the reactions dialog, without
    // querying the core again.
    val byId = remember(msgs) { msgs.associateBy { it.id } }
    // Only media messages with a local file and no pending download are included, so `viewer`
    // indices refer to this filtered list, not to `msgs`. Outgoing items are labelled with the
    // self string.
    val media = remember(msgs) {
        msgs.filter { it.isMedia && it.file != null && it.download == null }.map {
            MediaItem(
                it.id, it.file!!, it.mime ?: "application/octet-stream",
                if (it.outgoing) context.getString(R.string.self) else it.senderName, it.time,
            )
        }
    }
    // In `onClick` the first matching case wins, so in selection mode a tap only toggles
    // selection, whatever kind of message it is.
    val actions = BubbleActions(
        onClick = { m ->
            when {
                selectedIds.isNotEmpty() -> toggle(m)
                m.packet != null -> openPacket(nav, m)
                // A message already downloading is ignored, so a repeated tap does not start a
                // second download.
                m.download != null -> if (m.download != DownloadState.Downloading) download(m)
                m.kind == MessageKind.Vcard -> m.vcard?.let { v ->
                    core { nav.push(Screen.Chat(account.createChat(v.account, v.name))) }
                }
                // A media message missing from `media`, such as one without a local file, gives
                // index -1, which becomes null, so the viewer stays closed.
                m.isMedia -> viewer = media.indexOfFirst { it.id == m.id }.takeIf { it >= 0 }
                m.kind == MessageKind.File && m.file != null -> openFile(context, m)
            }
        },
        onLongClick = { toggle(it) },
        onReply = { m -> if (chat?.canSend == true) reply = m },
        onQuote = { jumpTo(it) },
        onReactions = { reactionsFor = it.id },
        onReact = { m, emoji -> scope.launch { runCatching { account.react(m.id, emoji) } } },
        onDownload = { download(it) },
    )

    // Enabled only while something can be closed, so back otherwise reaches navigation. Back
    // clears the selection first, then the search, then both panels.
    BackHandler(enabled = selectedIds.isNotEmpty() || query != null || emojiOpen || attachOpen) {
        when {
            selectedIds.isNotEmpty() -> selectedIds = emptySet()
            query != null -> query = null
            else -> {
                emojiOpen = false
                attachOpen = false
            }
        }
    }
    // Nothing is drawn until the chat is known.
    val ch = chat ?: return
    // Built from `msgs`, so the selection keeps list order no matter what order the messages were
    // tapped in.
    val sel = msgs.filter { it.id in selectedIds }
    val name = when {
        ch.isSelf -> stringResource(R.string.saved_messages)
        ch.isDevice -> stringResource(R.string.device_talk)
        else -> ch.name
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(c.background).imePadding()) {
            when {
                sel.isNotEmpty() -> RalteNoToolbar(
                    title = sel.size.toString(),
                    navIcon = R.drawable.ic_close_white_24dp,
                    onBack = { selectedIds = emptySet() },
                ) {
                    // Non-null only when exactly one message is selected; reply, reactions, info
                    // and private reply need a single message.
                    val one = sel.singleOrNull()
                    if (one != null && ch.canSend) {
                        ToolbarIcon(R.drawable.ic_reply_white_24dp, { reply = one; selectedIds = emptySet() })
                    }
                    ToolbarIcon(R.drawable.ic_content_copy_white_24dp, {
                        // Copies the selected texts, one message per line, in list order.
                        copyToClipboard(context, sel.joinToString("\n") { it.text })
                        toast(context, context.getString(R.string.copied_to_clipboard))
                        selectedIds = emptySet()
                    })
                    ToolbarIcon(R.drawable.ic_forward_white_24dp, {
                        nav.push(Screen.Forward(sel.map { it.id }))
                        selectedIds = emptySet()
                    })
                    ToolbarIcon(R.drawable.ic_delete_white_24dp, { dialog = "deleteMessages" })
                    // Each `takeIf` turns an item that does not apply into null, and
                    // `listOfNotNull` drops it from the menu.
                    OverflowMenu(
                        listOfNotNull(
                            MenuItem(stringResource(R.string.reactions)) { dialog = "react" }.takeIf { one != null && ch.canSend },
                            MenuItem(stringResource(R.string.resend)) {
                                scope.launch { ResendLambda(account, sel, context)() }
                                selectedIds = emptySet()
                            }.takeIf { sel.all { it.outgoing } },
                            MenuItem(stringResource(R.string.saved)) {
                                // If every selected message is saved, all are unsaved; otherwise
                                // all are saved. For one saved and one unsaved message, `saved` is
                                // false, so both end up saved.
                                val saved = sel.all { it.saved }
                                core { sel.forEach { account.setSaved(it.id, !saved) } }
                                selectedIds = emptySet()
                            },
                            MenuItem(stringResource(R.string.info)) {
                                // `one` is not null here, because the item is listed only when
                                // `one?.outgoing` is true.
                                core { deliveries = account.messageDeliveries(one!!.id) }
                            }.takeIf { one?.outgoing == true },
                            MenuItem(stringResource(R.string.reply_privately)) {
                                // Both `one` and its `fromContact` are present, because the item
                                // is listed only when `one?.fromContact` is not null. The new chat
                                // opens at that message's id.
                                core { nav.push(Screen.Chat(account.chatForContact(one!!.fromContact!!), one.id)) }
                            }.takeIf { ch.isGroup && one?.fromContact != null },
                            MenuItem(stringResource(R.string.menu_export_attachments)) { dialog = "export" }
                                .takeIf { sel.any { it.file != null } },
                        ),
                    )
                }
                // An empty query shows the search bar over the normal message list; results
                // replace the list only once the query has text.
                query != null -> SearchToolbar(query.orEmpty(), { query = it }, onBack = { query = null })
                else -> RalteNoToolbar(
                    title = null,
                    onBack = { nav.pop() },
                    titleContent = {
                        Row(
                            Modifier.weight(1f).clickable { nav.push(Screen.ChatProfile(chatId)) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ChatAvatar(name, ch.avatarPath, ch.isSelf, 40.dp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    name, color = Color.White, fontSize = fixedSp(18f), fontWeight = FontWeight.Medium,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                                val subtitle = when {
                                    ch.isGroup -> pluralStringResource(R.plurals.n_members, ch.memberCount, ch.memberCount)
                                    ch.isSelf -> stringResource(R.string.chat_self_talk_subtitle)
                                    ch.isDevice -> stringResource(R.string.device_talk_subtitle)
                                    else -> null
                                }
                                subtitle?.let { Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp, maxLines = 1) }
                            }
                        }
                    },
                ) {
                    // Setting the query to an empty string enters search mode without running a
                    // search.
                    ToolbarIcon(R.drawable.ic_search_white_24dp, { query = "" })
                    OverflowMenu(
                        listOfNotNull(
                            MenuItem(stringResource(if (ch.muted) R.string.menu_unmute else R.string.menu_mute)) {
                                // Muting first asks for a duration in a dialog; unmuting calls the
                                // core directly.
                                if (ch.muted) core { account.unmute(chatId) } else dialog = "mute"
                            },
                            MenuItem(stringResource(R.string.ephemeral_messages)) { dialog = "ephemeral" }.takeIf { ch.canSend },
                            MenuItem(stringResource(R.string.menu_edit_group)) { nav.push(Screen.NewGroup(chatId)) }
                                .takeIf { ch.isGroup && ch.canSend },
                            MenuItem(stringResource(R.string.qrshow_join_group_title)) { nav.push(Screen.GroupQr(chatId)) }
                                .takeIf { ch.isGroup && ch.canSend },
                            MenuItem(stringResource(R.string.clear_chat)) { dialog = "clear" },
                            MenuItem(stringResource(R.string.menu_delete_chat), FailedRed) { dialog = "delete" },
                            MenuItem(stringResource(R.string.menu_leave_group), FailedRed) { dialog = "leave" }
                                .takeIf { ch.isGroup && ch.canSend },
                        ),
                    )
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                ChatWallpaper(Modifier.matchParentSize())
                // A local copy lets the compiler treat the query as non-null inside the results
                // list.
                val q = query
                if (!q.isNullOrBlank()) {
                    LazyColumn(Modifier.fillMaxSize().background(c.background)) {
                        if (found.isEmpty()) {
                            item { Text(stringResource(R.string.search_no_result_for_x, q), Modifier.padding(24.dp), color = c.hint) }
                        }
                        items(found, key = { it.id }) { m ->
                            Column(
                                Modifier.fillMaxWidth().clickable { query = null; jumpTo(m.id) }
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                            ) {
                                Text(
                                    if (m.outgoing) stringResource(R.string.self) else m.senderName,
                                    color = c.text, fontSize = 16.sp, maxLines = 1,
                                )
                                Text(
                                    highlighted(previewText(context, m), q), color = c.preview, fontSize = 14.sp,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                } else if (msgs.isEmpty()) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                        SystemPill(
                            stringResource(
                                when {
                                    ch.isSelf -> R.string.saved_messages_explain
                                    ch.isDevice -> R.string.device_talk_explain
                                    ch.isGroup -> R.string.chat_no_messages
                                    else -> R.string.chat_new_one_to_one_hint
                                },
                            ),
                        )
                    }
                } else {
                    // Each message gets one row keyed by its id, with the "unread" pill row placed
                    // before the marker's message. This is the layout `rowIndex` counts.
                    LazyColumn(Modifier.fillMaxSize(), state = listState) {
                        msgs.forEachIndexed { i, m ->
                            if (m.id == unreadMarker.value) item(key = "unread") { SystemPill(stringResource(R.string.new_messages)) }
                            item(key = m.id) {
                                Column {
                                    // A date header goes inside the message's own row whenever its
                                    // day differs from the previous message's, so it does not add
                                    // a row.
                                    if (i == 0 || !sameDay(msgs[i - 1].time, m.time)) DateHeader(dayHeader(context, m.time))
                                    // A quoted message outside the loaded page is fetched by its
                                    // own query, so the quote appears once that query returns.
                                    MessageItem(
                                        m, m.replyTo?.let { byId[it] ?: coreQuery<Message?>(null, it) { account.message(it) }.value }, ch.isGroup, m.id in selectedIds, m.id == highlight,
                                        actions, transfers[m.id],
                                    )
                                }
                            }
                        }
                    }
                    // The scroll-to-bottom button shows only while the list can still scroll
                    // forward.
                    if (listState.canScrollForward) {
                        Box(
                            Modifier.align(Alignment.BottomEnd).padding(12.dp).size(40.dp).clip(CircleShape)
                                .background(c.roundButton).clickable { scope.launch { ScrollToEndLambda(listState)() } },
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(
                                painterResource(R.drawable.ic_dropdown), stringResource(R.string.menu_scroll_to_bottom),
                                Modifier.size(24.dp), colorFilter = ColorFilter.tint(c.hint),
                            )
                        }
                    }
                }
            }
            // A contact request shows block and accept instead of the composer. Block works only
            // when the chat has a contact id, and then leaves the screen.
            if (ch.isRequest) {
                Row(Modifier.fillMaxWidth().background(c.inputBar)) {
                    Text(
                        stringResource(R.string.block),
                        Modifier.weight(1f).clickable { ch.contactId?.let { core { account.blockContact(it); nav.pop() } } }
                            .padding(16.dp),
                        color = FailedRed, fontSize = 16.sp, textAlign = TextAlign.Center,
                    )
                    Text(
                        stringResource(R.string.accept),
                        Modifier.weight(1f).clickable { core { account.acceptChat(chatId) } }.padding(16.dp),
                        color = c.dialogAccent, fontSize = 16.sp, textAlign = TextAlign.Center,
                    )
                }
            } else if (ch.canSend) {
                reply?.let { ReplyStrip(it) { reply = null } }
                if (attachOpen) {
                    // Groups are offered a red packet and other chats a transfer; the self and
                    // device chats get no payment action.
                    AttachSheet(
                        payment = when {
                            ch.isGroup -> AttachAction.RedPacket
                            ch.isSelf || ch.isDevice -> null
                            else -> AttachAction.Transfer
                        },
                        onAction = { action ->
                            attachOpen = false
                            when (action) {
                                AttachAction.Camera, AttachAction.Video -> {
                                    val video = action == AttachAction.Video
                                    // The target file is made before permission is asked. The
                                    // permission callback starts the camera with this uri, using
                                    // the same file provider authority as `openFile`.
                                    val file = outgoingFile(context, if (video) "video.mp4" else "photo.jpg")
                                    capture = SendPreview(FileProvider.getUriForFile(context, "${context.packageName}.files", file), video)
                                    cameraPermission.launch(Manifest.permission.CAMERA)
                                }
                                AttachAction.Gallery -> gallery.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                                )
                                AttachAction.File -> filePicker.launch(arrayOf("*/*"))
                                AttachAction.Contact -> dialog = "contact"
                                AttachAction.Transfer -> nav.push(Screen.SendTransfer(chatId))
                                AttachAction.RedPacket -> nav.push(Screen.SendRedPacket(chatId))
                                AttachAction.Sell -> dialog = "sell"
                            }
                        },
                        onRecent = {
                            attachOpen = false
                            preview = SendPreview(it, false)
                        },
                    )
                }
                InputBar(
                    text = text,
                    onText = { text = it },
                    emojiOpen = emojiOpen,
                    onEmojiToggle = {
                        emojiOpen = !emojiOpen
                        attachOpen = false
                        if (emojiOpen) keyboard?.hide()
                    },
                    onSend = { send() },
                    onAttach = {
                        attachOpen = !attachOpen
                        emojiOpen = false
                        keyboard?.hide()
                    },
                    onVoice = { path, ms -> sendMedia(MessageKind.Voice, durationMs = ms.toInt()) { path } },
                    onKeyboardMedia = { uri, mime ->
                        val kind = when (mime) {
                            "image/gif" -> MessageKind.Gif
                            "image/webp" -> MessageKind.Sticker
                            else -> MessageKind.Image
                        }
                        sendMedia(kind) { importChatUri(context, uri).first.path }
                    },
                    focusKey = reply?.id,
                )
                // Each picked emoji is added to the end of the text, not at the cursor.
                if (emojiOpen) EmojiPanel { text += it }
            }
        }
        // Deleting in the viewer deletes that message in the core by id; the viewer is closed
        // through its own callback.
        viewer?.let { MediaViewerScreen(media, it, { item -> core { account.deleteMessages(listOf(item.id)) } }, { viewer = null }) }
        preview?.let { p ->
            MediaSendScreen(
                p.uri, p.isVideo,
                onSend = { path, caption ->
                    preview = null
                    sendMedia(if (p.isVideo) MessageKind.Video else MessageKind.Image, caption) {
                        if (p.isVideo) path
                        else fitOutgoingImage(
                            path, account.maxAttachmentSize(), context,
                            if (account.settings().mediaQuality == MediaQuality.Worse) 640 else 1280,
                        )
                    }
                },
                onCancel = { preview = null },
            )
        }
    }

    // Every dialog closes by setting `dialog` back to null, which removes it on the next
    // composition.
    val close = { dialog = null }
    when (dialog) {
        "mute" -> MuteDialog(close) { until -> core { account.mute(chatId, until) }; close() }
        "ephemeral" -> EphemeralDialog(ch.ephemeralSeconds, close) { seconds ->
            close()
            // Runs off the click in a coroutine; `setChatDisappearing` receives the context for
            // its own messages.
            scope.launch { setChatDisappearing(account, chatId, seconds, context) }
        }
        "clear" -> RalteNoDialog(
            close, title = stringResource(R.string.clear_chat),
            confirm = stringResource(R.string.clear_chat) to { close(); core { account.clearChat(chatId) } },
            negative = stringResource(R.string.cancel) to close, confirmColor = FailedRed,
        )
        "delete" -> RalteNoDialog(
            close, message = stringResource(R.string.ask_delete_named_chat, name),
            confirm = stringResource(R.string.delete) to { close(); core { account.deleteChat(chatId); nav.pop() } },
            negative = stringResource(R.string.cancel) to close, confirmColor = FailedRed,
        )
        "leave" -> RalteNoDialog(
            close, message = stringResource(R.string.ask_leave_group),
            confirm = stringResource(R.string.menu_leave_group) to {
                close()
                // The dialog is closed first; leaving the group runs in a coroutine with the
                // context passed in.
                scope.launch { leaveChatGroup(account, chatId, context) }
            },
            negative = stringResource(R.string.cancel) to close, confirmColor = FailedRed,
        )
        "deleteMessages" -> RalteNoDialog(
            close, message = pluralStringResource(R.plurals.ask_delete_messages_simple, sel.size, sel.size),
            confirm = stringResource(R.string.delete) to {
                close()
                // Uses the `sel` captured when the dialog was drawn, so clearing the selection
                // just after does not affect which messages are deleted.
                core { account.deleteMessages(sel.map { it.id }) }
                selectedIds = emptySet()
            },
            negative = stringResource(R.string.cancel) to close, confirmColor = FailedRed,
        )
        "export" -> RalteNoDialog(
            close, message = stringResource(R.string.ask_export_attachment),
            confirm = stringResource(R.string.menu_export_attachments) to {
                close()
                // The files are picked out before the selection is cleared, and the export runs
                // only through the storage access wrapper.
                val files = sel.filter { it.file != null }
                selectedIds = emptySet()
                storage { scope.launch { exportFiles(files, context) } }
            },
            negative = stringResource(R.string.cancel) to close,
        )
        "react" -> EmojiPickerDialog(close) { emoji ->
            close()
            // Only a single selected message gets the reaction, through the same handler as a
            // bubble reaction.
            sel.singleOrNull()?.let { actions.onReact(it, emoji) }
            selectedIds = emptySet()
        }
        "contact" -> ContactPickerDialog(account, close) { contact ->
            close()
            scope.launch { runCatching { sendContactCard(account, chatId, contact) }.onFailure { toast(context, it.message ?: "") } }
        }
        "sell" -> ShopEntry(close)
    }
    reactionsFor?.let { id ->
        ReactionsDialog(id, { reactionsFor = null }) {
            // The handler works only for a message in the loaded page; otherwise it does nothing.
            byId[id]?.let { m -> scope.launch { removeOwnReaction(account, m) } }
        }
    }
    // Shown after the info menu item fills `deliveries`. It lists each recipient's name, any
    // delivery error and the delivery state icon.
    deliveries?.let { list ->
        RalteNoDialog(
            { deliveries = null }, title = stringResource(R.string.info),
            confirm = stringResource(R.string.ok) to { deliveries = null },
        ) {
            list.forEach { d ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(d.name, null, 36.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(d.name, color = c.text, fontSize = 16.sp, maxLines = 1)
                        d.error?.let { Text(it, color = FailedRed, fontSize = 13.sp) }
                    }
                    DeliveryIcon(d.state, c.hint, Modifier.size(20.dp))
                }
            }
        }
    }
}

/** The list row of messages[index]: one row a message, and the "new messages" row before [unreadMarker]'s. */
internal fun rowIndex(messages: List<Message>, index: Int, unreadMarker: Int): Int =
    index + if (messages.take(index + 1).any { it.id == unreadMarker }) 1 else 0

/** The text for a failed media send; the core's upload error codes get their own strings. */
private fun uploadError(context: Context, e: Throwable): String = context.getString(
    when (e.message) {
        "upload-not-configured" -> R.string.v2_upload_not_configured
        "too-large" -> R.string.relay_error_too_large
        else -> R.string.v2_upload_failed
    },
)

/** Opens a file message in another app through the file provider. */
private fun openFile(context: Context, m: Message) {
    // `file` is not null here, because the only caller, the bubble tap, opens a file message only
    // when its file is set.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", File(m.file!!))
    // If no installed app can open the type, a toast is shown instead of letting the exception
    // escape.
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, m.mime ?: "application/octet-stream")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    } catch (e: ActivityNotFoundException) {
        toast(context, context.getString(R.string.no_app_to_handle_data))
    }
}

/** The account's contacts; tapping one picks it. */
@Composable
private fun ContactPickerDialog(account: RalteNoAccount, onDismiss: () -> Unit, onPick: (Contact) -> Unit) {
    // The query has no keys besides the call itself, so the contact list is loaded once for as
    // long as the dialog stays open.
    val contacts by coreQuery(emptyList()) { account.contacts() }
    RalteNoDialog(onDismiss, title = stringResource(R.string.contact), negative = stringResource(R.string.cancel) to onDismiss) {
        LazyColumn(Modifier.heightIn(max = 400.dp)) {
            // Each row's click is a `ContactPickItem` built from the pick callback and that row's
            // contact.
            items(contacts, key = { it.id }) { contact -> ContactRow(contact, onClick = ContactPickItem(onPick, contact)) }
        }
    }
}
