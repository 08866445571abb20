/*
 * Group screens built on the shared account: a form that creates, edits or copies a group, the
 * members tab of a group profile, and the group's invite QR code. Data is read through coreQuery
 * or produceState; the form and the members tab run their changes in a coroutine wrapped in
 * runCatching, with failures shown as a toast. Every screen reads RalteNo.account first and draws
 * nothing when there is none. Navigation goes through LocalNav: push for deeper screens, pop when
 * done, replace after creating a group.
 */
package org.ralteno.v2.ui.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Contact
import org.ralteno.v2.core.GroupInfo
import org.ralteno.v2.core.GroupMember
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.AvatarChooser
import org.ralteno.v2.ui.common.AvatarPicker
import org.ralteno.v2.ui.common.MenuItem
import org.ralteno.v2.ui.common.OverflowMenu
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.ToolbarIcon
import org.ralteno.v2.ui.common.UnderlineField
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.contacts.ActionRow
import org.ralteno.v2.ui.contacts.ContactRow
import org.ralteno.v2.ui.contacts.openChatWithContact
import org.ralteno.v2.ui.qr.InviteCard
import org.ralteno.v2.ui.qr.LinkDialog
import org.ralteno.v2.ui.qr.WithdrawDialog
import org.ralteno.v2.ui.theme.FailedRed
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/**
 * Creates a group (both ids null), edits [editChatId] or creates a copy of [cloneFrom]: name,
 * avatar and members picked from the contacts. Removing members is asked first.
 */
@Composable
fun NewGroupScreen(editChatId: Int?, cloneFrom: Int?) {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no account the screen composes nothing and returns before any state is created.
    val account = RalteNo.account ?: return
    var name by rememberSaveable { mutableStateOf("") }
    var avatar by rememberSaveable { mutableStateOf<String?>(null) }
    // Member contact ids are kept with remember, not rememberSaveable, so unlike name and avatar
    // they are not restored from saved state.
    var members by remember { mutableStateOf(emptySet<Int>()) }
    var chooser by remember { mutableStateOf(false) }
    var askRemove by remember { mutableStateOf(false) }
    // The edited or cloned group, read once; it fills the fields.
    val source by produceState<GroupInfo?>(null) {
        // Editing takes precedence over cloning; with neither id the state stays null and the form
        // starts empty.
        val id = editChatId ?: cloneFrom ?: return@produceState
        // A failed load gives null and leaves the fields empty instead of throwing.
        value = withContext(Dispatchers.IO) { runCatching { account.groupInfo(id) }.getOrNull() }
        value?.let { g ->
            name = g.name
            avatar = g.avatarPath
            // Only members with a contact id are kept, so the own member never enters the set.
            members = g.members.mapNotNull { it.contactId }.toSet()
        }
    }
    val contacts by coreQuery(emptyList<Contact>()) { account.contacts() }
    // Only an edit has members to lose; a clone makes a new group, so old stays empty and nothing
    // counts as removed. Example: old [3, 5, 7] and members {5, 8} give removed [3, 7], and save
    // adds {8}.
    val old = if (editChatId != null) source?.members.orEmpty().mapNotNull { it.contactId } else emptyList()
    val removed = old - members

    // Uses the state as it is when called; both the check button and the confirm dialog end here.
    fun save() = scope.launch {
        val title = name.trim()
        runCatching {
            if (editChatId == null) {
                // A new or cloned group is created in one call, then its chat replaces this form
                // in the back stack, so back does not return to the form.
                val id = account.createGroup(title, avatar, members.toList())
                Logx.i("group $id created from=$cloneFrom members=${members.size}")
                nav.replace(Screen.Chat(id))
            } else {
                // Until the group has loaded, saving an edit returns without doing anything.
                val g = source ?: return@launch
                // Only fields that differ from the loaded group are sent. The calls run in order,
                // so if one throws, the earlier ones stay applied and the screen stays open with a
                // toast.
                if (title != g.name) account.setGroupName(editChatId, title)
                // A null path deletes the group image.
                if (avatar != g.avatarPath) account.setGroupAvatar(editChatId, avatar)
                val added = members - old.toSet()
                if (added.isNotEmpty()) account.addGroupMembers(editChatId, added.toList())
                removed.forEach { account.removeGroupMember(editChatId, it) }
                Logx.i("group $editChatId edited +${added.size} -${removed.size}")
                nav.pop()
            }
        }.onFailure {
            Logx.w("group save failed", it)
            toast(context, it.message ?: context.getString(R.string.error))
        }
    }

    Column(Modifier.fillMaxSize().background(c.background)) {
        RalteNoToolbar(
            stringResource(if (editChatId != null) R.string.menu_edit_group else R.string.menu_new_group),
            onBack = { nav.pop() },
            trailing = {
                ToolbarIcon(R.drawable.ic_check_white_24dp, {
                    // Checks run in order: a blank name stops with a toast, any removal is
                    // confirmed first, otherwise the group is saved at once.
                    when {
                        name.isBlank() -> toast(context, context.getString(R.string.group_please_enter_group_name))
                        removed.isNotEmpty() -> askRemove = true
                        else -> save()
                    }
                })
            },
        )
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            AvatarPicker(avatar, 64.dp) { chooser = true }
            Spacer(Modifier.width(16.dp))
            UnderlineField(name, { name = it }, stringResource(R.string.group_name), Modifier.weight(1f))
        }
        // The count is of picked contacts, so it leaves out the own member.
        MembersHeader(pluralStringResource(R.plurals.n_members, members.size, members.size))
        LazyColumn(Modifier.weight(1f)) {
            items(contacts, key = { it.id }) { contact ->
                ContactRow(contact, selected = contact.id in members) {
                    members = if (contact.id in members) members - contact.id else members + contact.id
                }
            }
        }
    }

    // The chooser's result becomes the new avatar; it reaches the account only on save.
    if (chooser) AvatarChooser(avatar != null, { chooser = false }) { avatar = it }
    if (askRemove) {
        // Confirming closes the dialog and then saves, removals included.
        RalteNoDialog(
            onDismiss = { askRemove = false },
            message = stringResource(R.string.ask_remove_members),
            negative = stringResource(R.string.cancel) to { askRemove = false },
            confirm = stringResource(R.string.ok) to { askRemove = false; save() },
            confirmColor = FailedRed,
        )
    }
}

/**
 * Grey band with the member count, shared by the form and the members tab.
 */
@Composable
private fun MembersHeader(text: String) {
    val c = LocalRalteNoColors.current
    Text(text, Modifier.fillMaxWidth().background(c.divider).padding(horizontal = 16.dp, vertical = 6.dp),
        color = c.preview, fontSize = 14.sp)
}

/**
 * The members tab of a group profile: count, "add members" and, when [canEdit], long-press to
 * remove a member. A tap opens the chat with that member.
 */
@Composable
fun GroupMembers(chatId: Int, canEdit: Boolean, members: List<GroupMember>) {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val account = RalteNo.account ?: return
    var remove by remember { mutableStateOf<GroupMember?>(null) }
    LazyColumn(Modifier.fillMaxSize()) {
        // This count includes the own member, as it counts the list passed in.
        item { MembersHeader(pluralStringResource(R.plurals.n_members, members.size, members.size)) }
        if (canEdit) item {
            ActionRow(R.drawable.ic_add_white_24dp, stringResource(R.string.group_add_members)) {
                // Adding members opens the edit form for this chat.
                nav.push(Screen.NewGroup(chatId))
            }
        }
        // The own member has no contact id.
        items(members, key = { it.contactId ?: 0 }) { m ->
            val id = m.contactId
            // The own member is shown as a Contact with id 0 and the self string; it gets no
            // long-press and a tap on it does nothing.
            val contact = Contact(id ?: 0, m.account, m.address,
                if (id == null) stringResource(R.string.self) else m.name, m.avatarPath, false)
            ContactRow(contact, onLongClick = if (canEdit && id != null) { { remove = m } } else null) {
                // openChatWithContact gives a chat id or null; only a non-null id is opened.
                if (id != null) openChatWithContact(account, contact)?.let { nav.push(Screen.Chat(it)) }
            }
        }
    }
    remove?.let { m ->
        RalteNoDialog(
            onDismiss = { remove = null },
            title = m.name,
            message = stringResource(R.string.ask_remove_members),
            negative = stringResource(R.string.cancel) to { remove = null },
            confirm = stringResource(R.string.ok) to {
                // The dialog closes before the removal runs; only a failure is reported, and the
                // list changes only when the caller passes new members.
                remove = null
                scope.launch {
                    // contactId is non-null here, since the long-press that sets remove is
                    // attached only to members with an id.
                    runCatching { account.removeGroupMember(chatId, m.contactId!!) }
                        .onFailure { toast(context, it.message ?: context.getString(R.string.error)) }
                }
            },
            confirmColor = FailedRed,
        )
    }
}

/** The group's invite QR code and link; the menu withdraws it for a new one. */
@Composable
fun GroupQrScreen(chatId: Int) {
    val nav = LocalNav.current
    val account = RalteNo.account ?: return
    var showLink by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    var resets by remember { mutableIntStateOf(0) }
    val group by coreQuery<GroupInfo?>(null, chatId) { account.groupInfo(chatId) }
    // Keyed on resets, so a withdrawal fetches the new link.
    val link by coreQuery("", chatId, resets) { account.groupInviteLink(chatId) }

    Column(Modifier.fillMaxSize().background(LocalRalteNoColors.current.background)) {
        RalteNoToolbar(stringResource(R.string.qrshow_join_group_title), onBack = { nav.pop() }, trailing = {
            OverflowMenu(listOf(MenuItem(stringResource(R.string.withdraw_qr_code)) { confirmReset = true }))
        })
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Name and link show empty until their queries return.
            InviteCard(group?.name.orEmpty(), group?.avatarPath, link, stringResource(R.string.qrshow_join_group_hint),
                onLink = { showLink = true }, onScan = null)
        }
    }

    if (showLink) LinkDialog(link, null) { showLink = false }
    if (confirmReset) {
        WithdrawDialog(stringResource(R.string.withdraw_verifygroup_explain), { confirmReset = false }) {
            // The counter is bumped only after the reset call returns, so the link is fetched
            // again once the old one is withdrawn.
            account.resetGroupInvite(chatId)
            resets += 1
            Logx.i("group $chatId invite reset")
        }
    }
}
