/*
 * Shows the current account's contacts as a searchable list in which taps ask before opening a
 * chat and long presses build a set of selected contact ids. ContactsScreen returns without
 * drawing anything when no account is set. Otherwise it loads the contacts through coreQuery,
 * filters them by the query text and renders a ContactRow for each match under two ActionRow
 * shortcuts. While the selection set is non-empty, the search toolbar gives way to a count toolbar
 * with delete, profile and select-all actions, and back clears the selection. Chat ids come from
 * openChatWithContact, which logs a failure and returns null, so each caller navigates only on a
 * non-null id.
 */
package org.ralteno.v2.ui.contacts

import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Contact
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.Avatar
import org.ralteno.v2.ui.common.MenuItem
import org.ralteno.v2.ui.common.OverflowMenu
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.ToolbarIcon
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.theme.Accent
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.theme.FailedRed
import org.ralteno.v2.ui.theme.fixedSp

// Contacts list (search, new-contact / new-group actions, rows with
// verification badges), selection toolbar, delete and start-chat dialogs.
fun openChatWithContact(account: RalteNoAccount, contact: Contact): Int? =
    runCatching { account.chatForContact(contact.id) }
        .onFailure { Logx.w("no chat for contact ${contact.id}", it) }
        .getOrNull()

@Composable
internal fun SearchToolbar(
    query: String,
    onQuery: (String) -> Unit,
    onBack: () -> Unit,
    autoFocus: Boolean = true,
    menu: List<MenuItem> = emptyList(),
) {
    // Theme colors come from the composition local, so every color choice below follows the active
    // theme.
    val c = LocalRalteNoColors.current
    // Inverted: a light background with dark text on a light theme.
    val inverted = !c.dark
    // The outer Column keeps c.toolbar as its background and statusBarsPadding sits on the Row
    // before its background, so the status-bar strip stays toolbar-colored while only the 56dp row
    // switches to white.
    val bg = if (inverted) Color.White else c.toolbar
    // fg tints the back, clear and overflow icons and the hint text, which is grey on the white
    // bar and white on the toolbar color.
    val fg = if (inverted) Color(0xFF5F6368) else Color.White
    // Kept in remember so that the same requester is attached to the field and targeted by the
    // LaunchedEffect across recompositions.
    val focus = remember { FocusRequester() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.toolbar),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .height(56.dp)
                .background(bg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Spacer(Modifier.width(4.dp))
            ToolbarIcon(R.drawable.ic_arrow_back_white_24dp, onClick = onBack, tint = fg)
            Spacer(Modifier.width(20.dp))
            BasicTextField(
                value = query,
                onValueChange = onQuery,
                singleLine = true,
                textStyle = TextStyle(color = if (inverted) Color.Black else Color.White, fontSize = fixedSp(20f)),
                cursorBrush = SolidColor(if (inverted) Accent else Color.White),
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focus),
                decorationBox = { inner ->
                    Box {
                        // The Box stacks the hint under the field's own content, and the hint is
                        // drawn only while the query is empty, so typing one character removes it.
                        if (query.isEmpty()) {
                            Text(
                                stringResource(R.string.search),
                                color = fg.copy(alpha = 0.7f),
                                fontSize = fixedSp(20f),
                            )
                        }
                        inner()
                    }
                },
            )
            if (query.isNotEmpty()) {
                // remember(onQuery) keeps the clear lambda stable until the callback changes;
                // clearing sets the query to "", which hides this icon again and brings the hint
                // back.
                ToolbarIcon(R.drawable.ic_close_white_24dp, onClick = remember(onQuery) { { onQuery("") } }, tint = fg)
            }
            // The overflow menu is drawn only when there are items, so a caller passing no menu
            // gets no trailing button.
            if (menu.isNotEmpty()) {
                OverflowMenu(items = menu, tint = fg)
            }
            Spacer(Modifier.width(4.dp))
        }
    }
    // Keyed on Unit, the effect runs once when it enters composition, so focus is requested on
    // first display and not again on each keystroke.
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
}


@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ContactRow(contact: Contact, selected: Boolean = false, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    val c = LocalRalteNoColors.current
    // background comes before combinedClickable and padding after it, so the highlight and the
    // touch area both cover the full row, padding included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(if (selected) c.selected else Color.Transparent)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(start = 24.dp, end = 40.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Avatar(name = contact.name, avatarPath = contact.avatarPath, size = 40.dp)
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    contact.name,
                    color = c.actionText,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The badge is added only for verified contacts, and the name's weight(1f) keeps
                // it pinned right by ellipsizing long names first.
                if (contact.verified) {
                    Spacer(Modifier.width(6.dp))
                    Image(
                        painter = painterResource(R.drawable.ic_verified),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
            Text(
                contact.address,
                color = c.preview,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
internal fun ActionRow(@DrawableRes icon: Int, label: String, onClick: () -> Unit) {
    val c = LocalRalteNoColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .clickable(onClick = onClick)
            .padding(start = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(c.actionCircle),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(Color.White),
            )
        }
        Spacer(Modifier.width(16.dp))
        Text(
            label,
            color = c.actionText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun ContactsScreen() {
    val navigator = LocalNav.current
    val c = LocalRalteNoColors.current
    val account = RalteNo.account ?: return
    // Only the query uses rememberSaveable, so it survives recreation, while the selection and
    // both pending dialogs are held with plain remember.
    var query by rememberSaveable { mutableStateOf("") }
    var confirm by remember { mutableStateOf<Contact?>(null) }
    var selected by remember { mutableStateOf(emptySet<Int>()) }
    var confirmDelete by remember { mutableStateOf(false) }
    val contacts by coreQuery(emptyList()) { account.contacts() }
    // A blank query, including one of only spaces, keeps every contact; otherwise a
    // case-insensitive substring match on name or address is enough, e.g. "ann" matches the name
    // "Joanna" or the address "ann@host".
    val shown = contacts.filter {
        query.isBlank() ||
            it.name.contains(query, ignoreCase = true) ||
            it.address.contains(query, ignoreCase = true)
    }
    // Reassigning a new set, rather than mutating one, is what changes the state value and
    // triggers recomposition; toggling the same id twice restores the original set.
    fun toggle(id: Int) {
        selected = if (id in selected) selected - id else selected + id
    }

    // Built from the full list, not the filtered one, so ids whose contacts are no longer loaded
    // drop out and the dialog and menu work only on contacts that exist.
    val selectedContacts = contacts.filter { it.id in selected }
    // Enabled only while something is selected, so an empty selection leaves back presses to the
    // next handler.
    BackHandler(enabled = selected.isNotEmpty()) { selected = emptySet() }
    Column(modifier = Modifier.fillMaxSize().background(c.background)) {
        if (selected.isEmpty()) {
            // The search field is shown only without a selection, yet the last query keeps
            // filtering the list while selecting.
            ContactsToolbar(query, { query = it }, onBack = { navigator.pop() })
        } else {
            RalteNoToolbar(
                title = selected.size.toString(),
                navIcon = R.drawable.ic_close_white_24dp,
                onBack = { selected = emptySet() },
                trailing = {
                    ToolbarIcon(R.drawable.ic_delete_white_24dp, onClick = { confirmDelete = true })
                    val onlySelected = selectedContacts.singleOrNull()
                    OverflowMenu(
                        listOfNotNull(
                            onlySelected?.let {
                                MenuItem(stringResource(R.string.menu_view_profile)) {
                                    selected = emptySet()
                                    // The selection is cleared first, and the profile opens only
                                    // if a chat id resolves.
                                    openChatWithContact(account, it)?.let { id -> navigator.push(Screen.ChatProfile(id)) }
                                }
                            },
                            MenuItem(stringResource(R.string.delete_contact)) { confirmDelete = true },
                            MenuItem(stringResource(R.string.menu_select_all)) { selected = shown.map { it.id }.toSet() },
                        ),
                    )
                },
            )
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The shortcuts appear only when neither searching nor selecting, and are emitted as a
            // single lazy item.
            if (query.isBlank() && selected.isEmpty()) {
                item {
                    Spacer(Modifier.height(4.dp))
                    ActionRow(R.drawable.ic_qr_code, stringResource(R.string.menu_new_contact)) { navigator.push(Screen.Qr) }
                    ActionRow(R.drawable.ic_add_white_24dp, stringResource(R.string.menu_new_group)) { navigator.push(Screen.NewGroup()) }
                }
            }
            // Keying by contact id ties each row to its contact as the list is filtered or
            // reloaded.
            items(shown, key = { it.id }) { contact ->
                ContactRow(
                    contact,
                    selected = contact.id in selected,
                    onLongClick = { toggle(contact.id) },
                ) {
                    // Taps toggle membership while a selection exists; otherwise they open the
                    // start-chat dialog for that contact.
                    when {
                        selected.isNotEmpty() -> toggle(contact.id)
                        contact.id == confirm?.id -> {} // already asking about this one
                        else -> confirm = contact
                    }
                }
            }
        }
    }

    // Both the flag and a non-empty resolved selection are required before the dialog is shown.
    if (confirmDelete && selectedContacts.isNotEmpty()) {
        // One contact gives a title naming it; two or more give the generic plural question.
        val single = selectedContacts.singleOrNull()
        RalteNoDialog(
            onDismiss = { confirmDelete = false },
            title = if (single != null) stringResource(R.string.ask_delete_contact, single.name) else stringResource(R.string.ask_delete_contacts),
            confirm = stringResource(R.string.delete) to {
                // The dialog closes before deleting; each deletion runs in its own runCatching, so
                // one failure is logged and the rest still proceed, and the selection is cleared
                // afterwards regardless.
                confirmDelete = false
                Logx.i("delete ${selectedContacts.size} contacts")
                selectedContacts.forEach { contact ->
                    runCatching { account.deleteContact(contact.id) }
                        .onFailure { Logx.w("delete contact ${contact.id} failed", it) }
                }
                selected = emptySet()
            },
            negative = stringResource(R.string.cancel) to { confirmDelete = false },
            confirmColor = FailedRed,
        )
    }

    // Ask before opening a chat with the tapped contact.
    confirm?.let { contact ->
        RalteNoDialog(
            onDismiss = { confirm = null },
            title = stringResource(R.string.ask_start_chat_with, contact.name),
            confirm = stringResource(R.string.ok) to {
                // The dialog is dismissed before the lookup; on success the chat is opened with
                // replace, where the profile action uses push, and on null the screen stays as it
                // is.
                confirm = null
                openChatWithContact(account, contact)?.let { chatId ->
                    navigator.replace(Screen.Chat(chatId))
                }
            },
            negative = stringResource(R.string.cancel) to { confirm = null },
        )
    }
}

@Composable
private fun ContactsToolbar(query: String, onQuery: (String) -> Unit, onBack: () -> Unit) {
    val c = LocalRalteNoColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.toolbar)
            .statusBarsPadding()
            .height(56.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Spacer(Modifier.width(4.dp))
        ToolbarIcon(R.drawable.ic_arrow_back_white_24dp, onClick = onBack)
        Spacer(Modifier.width(4.dp))
        BasicTextField(
            value = query,
            onValueChange = onQuery,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = fixedSp(20f)),
            cursorBrush = SolidColor(Color.White),
            modifier = Modifier
                .weight(1f)
                .padding(end = 16.dp),
            decorationBox = { inner ->
                Box {
                    // Same stacking as in SearchToolbar, but with a fixed white hint at 0.6 alpha
                    // instead of the fg color at 0.7.
                    if (query.isEmpty()) {
                        Text(
                            stringResource(R.string.search),
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = fixedSp(20f),
                        )
                    }
                    inner()
                }
            },
        )
    }
}
