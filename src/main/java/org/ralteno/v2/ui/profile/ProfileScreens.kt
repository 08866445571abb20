/*
 * Shows a profile screen for one chat and an all-media screen, both built from a shared tab row
 * and a shared media tab. ChatProfileScreen loads the chat, its contact and, for groups, its group
 * info from the account. It then draws a toolbar with an overflow menu, the tab row, and the
 * selected tab's content. Most menu entries only set a dialog key string or the encryption text,
 * and the blocks at the end of the screen turn those into dialogs whose confirm actions call the
 * account, Prefs or Notifier. MediaTab gathers messages of the given kinds across a list of chat
 * ids and shows them as a grid or a list, with a viewer opened from the grid.
 */
package org.ralteno.v2.ui.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.Logx
import org.ralteno.v2.Prefs
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Chat
import org.ralteno.v2.core.ChatSummary
import org.ralteno.v2.core.Contact
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.notify.Notifier
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.bubbleTime
import org.ralteno.v2.ui.chat.MuteDialog
import org.ralteno.v2.ui.common.ChatAvatar
import org.ralteno.v2.ui.common.MenuItem
import org.ralteno.v2.ui.common.OverflowMenu
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.group.GroupMembers
import org.ralteno.v2.ui.media.MediaGrid
import org.ralteno.v2.ui.media.MediaItem
import org.ralteno.v2.ui.media.MediaViewerScreen
import org.ralteno.v2.ui.relayAddress
import org.ralteno.v2.ui.settings.ChoiceDialog
import org.ralteno.v2.ui.settings.rememberSoundPicker
import org.ralteno.v2.ui.theme.Accent
import org.ralteno.v2.ui.theme.FailedRed
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.theme.fixedSp

/**
 * Draws nothing while there is no account or the chat has not loaded; the two returns before the
 * Column cover those cases.
 */
@Composable
fun ChatProfileScreen(chatId: Int) {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    val account = RalteNo.account ?: return
    // The chat comes back nullable and is keyed on chatId. The contact query below depends on its
    // contactId, so for a chat without a contact, contact stays null and every contact-only menu
    // entry and dialog is skipped.
    val chat by coreQuery(null, chatId) { account.chat(chatId) }
    val contactId = chat?.contactId
    val contact by coreQuery(null, contactId) { contactId?.let { account.contact(it) } }
    // Keyed on isGroup as well, so groupInfo is requested only once the chat is known to be a
    // group; for other chats group stays null.
    val group by coreQuery(null, chatId, chat?.isGroup) {
        if (chat?.isGroup == true) account.groupInfo(chatId) else null
    }
    // Read once and reused as the Prefs key for this chat's sound and vibrate settings.
    val accountId = remember { account.info().id }
    // The picker reports the chosen sound or null. A null is logged as custom=false and stored as
    // such for this account and chat, and the notification channels are refreshed afterwards.
    val pickSound = rememberSoundPicker { chosen ->
        Logx.i("chat $chatId sound custom=${chosen != null}")
        Prefs.setChatSound(accountId, chatId, chosen)
        Notifier.refreshChannels(context)
    }
    // Index into the labels list below: 0 is the group or contact tab, 1 gallery, 2 audio, and
    // anything else files. rememberSaveable keeps it across configuration changes.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var dialog by remember { mutableStateOf<String?>(null) }   // null | "vibrate" | "mute" | "block" | "name"
    var encryption by remember { mutableStateOf<String?>(null) }  // encryption info text
    // Everything after this uses ch, the loaded chat. Returning here skips the whole screen,
    // dialogs included, until the chat exists.
    val ch = chat ?: return

    Column(
        modifier = Modifier.fillMaxSize().background(c.background),
    ) {
        RalteNoToolbar(
            title = null,
            onBack = { nav.pop() },
            titleContent = {
                ChatAvatar(ch.name, ch.avatarPath, ch.isSelf, 46.dp)
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = ch.name, color = Color.White, fontSize = fixedSp(20f),
                        fontWeight = FontWeight.Medium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            },
            trailing = {
                val ct = contact
                OverflowMenu(
                    listOfNotNull(
                        ct?.let {
                            // The share and edit-name entries exist only when a contact is loaded,
                            // since both act on it; listOfNotNull drops the null entries.
                            MenuItem(stringResource(R.string.menu_share)) {
                                nav.push(Screen.ShareContact(it.id))
                            }
                        },
                        ct?.let { MenuItem(stringResource(R.string.menu_edit_name)) { dialog = "name" } },
                        MenuItem(stringResource(R.string.global_menu_edit_desktop)) {
                            // takeIf yields null unless the chat is a group the user can send to,
                            // so this edit entry is hidden otherwise.
                            nav.push(Screen.NewGroup(chatId))
                        }.takeIf { ch.isGroup && ch.canSend },
                        MenuItem(stringResource(if (ch.muted) R.string.menu_unmute else R.string.menu_mute)) {
                            // Unmuting happens at once, while muting opens the mute dialog, which
                            // asks for an end time before account.mute is called.
                            if (ch.muted) account.unmute(chatId) else dialog = "mute"
                        },
                        MenuItem(stringResource(R.string.pref_sound)) {
                            // The picker starts from this chat's own stored sound if there is one,
                            // else from the global sound.
                            pickSound(Prefs.chatSound(accountId, chatId) ?: Prefs.sound)
                        },
                        MenuItem(stringResource(R.string.pref_vibrate)) { dialog = "vibrate" },
                        MenuItem(stringResource(R.string.profile_encryption)) {
                            // Any exception from encryptionInfo becomes a toast with its message,
                            // or an empty text when it has none. On success the text opens the
                            // encryption dialog below.
                            runCatching { account.encryptionInfo(chatId) }
                                .onSuccess { encryption = it }
                                .onFailure { toast(context, it.message ?: "") }
                        },
                        MenuItem(stringResource(R.string.clone_chat)) {
                            // Cloning is offered for any group, even one the user cannot send to,
                            // unlike the edit entry above.
                            nav.push(Screen.NewGroup(cloneFrom = chatId))
                        }.takeIf { ch.isGroup },
                        ct?.let {
                            // The label follows the contact's current blocked flag, and the entry
                            // is drawn in FailedRed.
                            MenuItem(
                                stringResource(
                                    if (it.blocked) R.string.menu_unblock_contact else R.string.menu_block_contact,
                                ),
                                FailedRed,
                            ) { dialog = "block" }
                        },
                    ),
                )
            },
        )

        // Tabs row
        val labels = listOf(
            if (ch.isGroup) R.string.tab_group else R.string.tab_contact,
            R.string.tab_gallery,
            R.string.audio,
            R.string.files,
        )
        // Tapping a tab only changes the index; the content below switches on it.
        Tabs(labels, tab) { tab = it }

        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                // For groups the member list waits on group info, so this tab stays blank until
                // groupInfo returns.
                0 -> if (ch.isGroup) {
                    group?.let { GroupMembers(chatId, ch.canSend, it.members) }
                } else {
                    ContactTab(ch, contact)
                }
                // Each media tab passes a one-element list because it shows only this chat's
                // media.
                1 -> MediaTab(listOf(chatId), GalleryKinds, R.string.tab_gallery_empty_hint)
                2 -> MediaTab(listOf(chatId), AudioKinds, R.string.tab_audio_empty_hint)
                else -> MediaTab(listOf(chatId), FileKinds, R.string.tab_docs_empty_hint)
            }
        }
    }

    // Shown whenever encryption holds text. Both dismissing and OK clear it, which closes the
    // dialog, and SelectionContainer lets the user select and copy the text.
    encryption?.let { info ->
        RalteNoDialog(
            onDismiss = { encryption = null },
            confirm = stringResource(R.string.ok) to { encryption = null },
        ) {
            SelectionContainer {
                Text(
                    text = info,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                    color = c.text,
                    fontSize = 15.sp,
                )
            }
        }
    }

    val ct = contact
    // At most one dialog shows at a time, chosen by the dialog key. Each handler sets the key back
    // to null before acting, so the dialog closes.
    when (dialog) {
        "vibrate" -> ChoiceDialog(
            stringResource(R.string.pref_vibrate),
            listOf(
                stringResource(R.string.def),
                stringResource(R.string.on),
                stringResource(R.string.off),
            ),
            Prefs.chatVibrate(accountId, chatId),
            { dialog = null },
        ) { value ->
            dialog = null
            // The chosen value is logged and stored per account and chat, and the notification
            // channels are refreshed, as for the sound.
            Logx.i("chat $chatId vibrate=$value")
            Prefs.setChatVibrate(accountId, chatId, value)
            Notifier.refreshChannels(context)
        }
        "mute" -> MuteDialog({ dialog = null }) { until ->
            dialog = null
            account.mute(chatId, until)
        }
        "block" -> if (ct != null) {
            // Block and unblock share one dialog. Its message, button label and colour all follow
            // ct.blocked as it was when the dialog was drawn.
            RalteNoDialog(
                onDismiss = { dialog = null },
                message = stringResource(
                    if (ct.blocked) R.string.ask_unblock_contact else R.string.ask_block_contact,
                ),
                negative = stringResource(R.string.cancel) to { dialog = null },
                confirm = stringResource(
                    if (ct.blocked) R.string.menu_unblock_contact else R.string.menu_block_contact,
                ) to {
                    dialog = null
                    Logx.i("block contact ${ct.id} blocked=${!ct.blocked}")
                    // Unblocking keeps the user on this screen. Blocking also resets navigation to
                    // the chat list.
                    if (ct.blocked) {
                        account.unblockContact(ct.id)
                    } else {
                        account.blockContact(ct.id)
                        nav.reset(Screen.ChatList)
                    }
                },
                confirmColor = if (ct.blocked) null else FailedRed,
            )
        }
        "name" -> if (ct != null) {
            // The field starts with the contact's current name, and edits live only while this
            // dialog is composed.
            var name by remember { mutableStateOf(ct.name) }
            RalteNoDialog(
                onDismiss = { dialog = null },
                title = stringResource(R.string.menu_edit_name),
                negative = stringResource(R.string.cancel) to { dialog = null },
                confirm = stringResource(R.string.ok) to {
                    dialog = null
                    // Surrounding whitespace is trimmed before saving, so "  Ann " is stored as
                    // "Ann". An all-blank entry is sent as an empty string.
                    account.setContactName(ct.id, name.trim())
                },
            ) {
                BasicTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
                    textStyle = TextStyle(color = c.text, fontSize = 18.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(c.dialogAccent),
                )
                // A 1 dp accent line under the field serves as its underline.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(c.dialogAccent),
                )
            }
        }
        else -> {}
    }
}

/** Row of tab labels with an underline under the selected one. */
@Composable
private fun Tabs(labels: List<Int>, tab: Int, onTab: (Int) -> Unit) {
    val c = LocalRalteNoColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.toolbar)
            .height(48.dp),
        horizontalArrangement = Arrangement.Start,
    ) {
        // Each tab is as wide as its label needs, but at least 72 dp, and a tap reports its index
        // i. The label fills the height above a 3 dp bar that is white only for the selected index
        // and transparent otherwise, so the labels don't shift when the selection moves.
        labels.forEachIndexed { i, resId ->
            Column(
                modifier = Modifier
                    .height(48.dp)
                    .width(IntrinsicSize.Max)
                    .widthIn(min = 72.dp)
                    .clickable { onTab(i) },
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Labels are shown in upper case, so a "Gallery" string appears as GALLERY.
                    Text(
                        text = stringResource(resId).uppercase(),
                        color = Color.White, fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(if (tab == i) Color.White else Color.Transparent),
                )
            }
        }
    }
}

/**
 * Lists the contact's status line and address when a contact is present, then a send-message row,
 * then the chats shared with that contact. Nothing is drawn without an account.
 */
@Composable
private fun ContactTab(chat: Chat, contact: Contact?) {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    val account = RalteNo.account ?: return
    // With no contact the query returns an empty list, and the shared-chat section is left out.
    val shared by coreQuery(emptyList<ChatSummary>(), contact?.id) {
        if (contact != null) account.sharedChats(contact.id) else emptyList()
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item { Spacer(Modifier.height(8.dp)) }
        if (contact != null) {
            item {
                // A non-blank bio takes precedence, then a formatted last-seen time, then a fixed
                // unknown text.
                val status = when {
                    contact.bio.isNotBlank() -> contact.bio
                    contact.lastSeen != null ->
                        stringResource(R.string.last_seen_at, bubbleTime(context, contact.lastSeen))
                    else -> stringResource(R.string.last_seen_unknown)
                }
                Text(
                    text = status,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    color = c.text,
                    fontSize = 16.sp,
                )
            }
            item {
                // substringBefore keeps everything before the first '@', or the whole address when
                // it has none.
                val full = relayAddress(contact.account)
                var short = full.substringBefore('@')
                // Long addresses are shortened to head…tail; a tap copies the full one.
                if (short.length > 14) {
                    // A 20-character head such as abcdefghijklmnopqrst becomes abcdef…qrst, 11
                    // characters. Heads of 14 characters or fewer are shown as they are.
                    short = short.take(6) + "\u2026" + short.takeLast(4)
                }
                Text(
                    text = short,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // The clip holds the full address, not the shortened text on screen.
                            clipboard.setPrimaryClip(ClipData.newPlainText("address", full))
                            toast(context, context.getString(R.string.copied_to_clipboard))
                        }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = c.hint,
                    fontSize = 14.sp,
                )
            }
        }
        item {
            Text(
                text = stringResource(R.string.send_message),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Go back if the chat is the screen right below; otherwise open it.
                        if (nav.stack.getOrNull(nav.stack.size - 2) == Screen.Chat(chat.id)) {
                            // getOrNull returns null when the stack holds only this screen (index
                            // -1), so in that case the chat is pushed instead of popped.
                            nav.pop()
                        } else {
                            nav.push(Screen.Chat(chat.id))
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                color = Accent,
                fontSize = 16.sp,
            )
        }
        if (shared.isNotEmpty()) {
            item { Spacer(Modifier.height(8.dp)) }
            // Rows are keyed by chat id so they keep their identity across updates, and each row
            // opens that chat on top of the stack.
            items(shared, key = { it.id }) { summary ->
                Text(
                    text = summary.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { nav.push(Screen.Chat(summary.id)) }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    color = LocalRalteNoColors.current.text,
                    fontSize = 16.sp,
                )
            }
        }
    }
}

/**
 * Shows messages of the given kinds from all the given chats, or an empty-hint text. Nothing is
 * drawn while the query result is still null.
 */
@Composable
private fun MediaTab(chatIds: List<Int>, kinds: List<MessageKind>, empty: Int) {
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    val account = RalteNo.account ?: return
    // Messages from each chat are merged, those without a file are dropped, and the rest are
    // sorted newest first across all chats.
    val rows by coreQuery(null, chatIds, kinds) {
        chatIds.flatMap { account.mediaMessages(it, kinds) }
            .filter { it.file != null }
            .sortedByDescending { it.time }
    }
    // Index into items of the media open in the viewer, or null when the viewer is closed.
    var viewer by remember { mutableStateOf<Int?>(null) }
    val snapshot = rows ?: return
    // An empty result, including one from an empty chatIds list, shows the hint text instead.
    if (snapshot.isEmpty()) {
        Text(
            text = stringResource(empty), color = c.hint, fontSize = 16.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxSize().padding(32.dp).padding(top = 120.dp),
        )
        return
    }
    // Rebuilt only when snapshot changes, so the viewer index keeps pointing into the same order.
    // file is non-null here because rows kept only messages with a file, and a missing mime falls
    // back to application/octet-stream.
    val items = remember(snapshot) {
        snapshot.map {
            MediaItem(
                it.id,
                it.file!!,
                it.mime ?: "application/octet-stream",
                if (it.outgoing) context.getString(R.string.self) else it.senderName,
                it.time,
            )
        }
    }
    // Gallery kinds show as a grid; audio and file kinds as a list.
    if (kinds == GalleryKinds) {
        // Only the grid opens the viewer, passing the tapped index; the audio and file rows below
        // have no click handler.
        MediaGrid(items, { viewer = it }, Modifier.fillMaxSize())
    } else {
        LazyColumn(Modifier.fillMaxSize()) {
            items(snapshot, key = { it.id }) { message ->
                val sender = if (message.outgoing) context.getString(R.string.self) else message.senderName
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                    Text(
                        text = if (kinds == FileKinds) message.file!!.substringAfterLast('/') else sender,
                        color = c.text, fontSize = 16.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Text(text = bubbleTime(context, message.time), color = c.hint, fontSize = 13.sp)
                }
            }
        }
    }
    // Deleting from the viewer removes that one message through the account. Closing the viewer
    // resets the index to null.
    viewer?.let { idx ->
        MediaViewerScreen(
            items, idx,
            { item -> account.deleteMessages(listOf(item.id)) },
            { viewer = null },
        )
        // While the viewer is open, back closes it instead of leaving the screen.
        BackHandler { viewer = null }
    }
}

/**
 * Shows gallery, audio and file media from all active and archived chats in three tabs. It reuses
 * Tabs and MediaTab with one shared empty hint.
 */
@Composable
fun AllMediaScreen() {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val account = RalteNo.account ?: return
    // Tab index 0 is gallery, 1 is audio, and anything else is files; the index is saved across
    // configuration changes.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // chat ids whose media we show — active and archived chats.
    val allChatIds by coreQuery(emptyList<Int>()) {
        (account.chats(null) + account.archivedChats()).map { it.id }
    }

    Column(modifier = Modifier.fillMaxSize().background(c.background)) {
        RalteNoToolbar(title = stringResource(R.string.menu_all_media), onBack = { nav.pop() })
        Tabs(listOf(R.string.tab_gallery, R.string.audio, R.string.files), tab) { tab = it }
        // Each tab queries media for every chat id at once, and MediaTab merges the results and
        // sorts them newest first.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when (tab) {
                0 -> MediaTab(chatIds = allChatIds, kinds = GalleryKinds, empty = R.string.tab_all_media_empty_hint)
                1 -> MediaTab(chatIds = allChatIds, kinds = AudioKinds, empty = R.string.tab_all_media_empty_hint)
                else -> MediaTab(chatIds = allChatIds, kinds = FileKinds, empty = R.string.tab_all_media_empty_hint)
            }
        }
    }
}

/**
 * These kind lists pick what MediaTab queries, and GalleryKinds also picks the grid layout. That
 * check uses list equality, so the order of kinds matters for it.
 */
internal val AudioKinds = listOf(MessageKind.Voice, MessageKind.Audio)
private val FileKinds = listOf(MessageKind.File)
// Gallery category = image/gif/video only. Voice/Audio/Files are excluded — they live in the
// Audio and Files tabs instead.
private val GalleryKinds = listOf(MessageKind.Image, MessageKind.Gif, MessageKind.Video)
