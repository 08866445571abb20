/*
 * Shows a dialog listing the accounts read from the core, where the user can switch, mute, tag,
 * reorder or delete an account, or go to the add-account or connectivity screens. AccountSwitcher
 * keeps three remembered values, menuFor, tagFor and deleteFor, and each decides whether a row
 * menu, the tag dialog or the delete dialog is shown; setting one to null closes what it opened.
 * AccountRow draws one account and passes taps and long-presses back up. dirSize adds up file
 * lengths for the delete dialog. Switching and deleting are launched in RalteNo.scope after
 * dismissal, so the work keeps running once this dialog has left the composition.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package org.ralteno.v2.ui.chatlist

import android.text.format.Formatter
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.AccountInfo
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.Avatar
import org.ralteno.v2.ui.common.MenuItem
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoMenu
import org.ralteno.v2.ui.common.UnderlineField
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.relayAddress
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.theme.FailedRed

/**
 * Dialog listing all configured accounts. Tap → switch; long-press →
 * Mute / Set tag / Move to top / Delete. "Add account" row at the end and a
 * "Connectivity" dialog action.
 */
@Composable
fun AccountSwitcher(onDismiss: () -> Unit) {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    // The first argument is an immediate call to accounts() and the lambda makes the same call
    // again. The list is read through a delegate, so each read of accounts comes from coreQuery's
    // state.
    val accounts by coreQuery(RalteNo.core.accounts()) {
        RalteNo.core.accounts()
    }
    // Read once per composition. It is compared with each info.id to highlight the current row and
    // to skip switching to the account that is already active.
    val current = RalteNo.accountId.value
    // Holds the id of the account whose long-press menu is open. Because it holds a single id, at
    // most one menu is expanded. For example, a long-press on account 3 sets it to 3, and only
    // that row's RalteNoMenu sees expanded == true.
    var menuFor by remember { mutableStateOf<Int?>(null) }
    // When not null, the tag dialog below is shown for this account.
    var tagFor by remember { mutableStateOf<AccountInfo?>(null) }
    // When not null, the delete confirmation below is shown for this account. The delete menu item
    // only sets it and removes nothing itself.
    var deleteFor by remember { mutableStateOf<AccountInfo?>(null) }

    RalteNoDialog(
        onDismiss = onDismiss,
        title = stringResource(R.string.switch_account),
        neutral = stringResource(R.string.connectivity).uppercase() to {
            // The switcher is dismissed before the Connectivity screen is pushed.
            onDismiss(); nav.push(Screen.Connectivity)
        },
        negative = stringResource(R.string.cancel).uppercase() to onDismiss,
    ) {
        // Capping the height at 420 dp and adding a scroll state lets a long account list scroll
        // inside the dialog instead of growing it.
        Column(
            Modifier
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState())
        ) {
            for (info in accounts) {
                // The Box holds the row and its menu together, so each menu is placed against its
                // own row.
                Box(contentAlignment = Alignment.TopStart) {
                    AccountRow(
                        info = info,
                        current = current == info.id,
                        onClick = {
                            onDismiss()
                            if (current != info.id) {
                                Logx.i("switch account ${info.id}")
                                // Every tap dismisses the dialog, but activateAccount is only
                                // launched when the tapped account differs from the current one.
                                RalteNo.scope.launch { activateAccount(info) }
                            }
                        },
                        onLongClick = { menuFor = info.id },
                    )
                    // Each row composes its own menu, and only the one whose id equals menuFor is
                    // expanded.
                    RalteNoMenu(
                        expanded = menuFor == info.id,
                        onDismiss = { menuFor = null },
                        items = listOf(
                            MenuItem(
                                stringResource(if (info.muted) R.string.menu_unmute else R.string.menu_mute)
                            ) {
                                Logx.i("account ${info.id} muted=${!info.muted}")
                                // The new value is the negation of info.muted as read in this
                                // composition.
                                RalteNo.core.account(info.id).setAccountMuted(!info.muted)
                            },
                            MenuItem(stringResource(R.string.profile_tag)) { tagFor = info },
                            MenuItem(stringResource(R.string.move_to_top)) {
                                Logx.i("account ${info.id} moved to top")
                                RalteNo.core.moveAccountToTop(info.id)
                                RalteNo.touch()
                            },
                            MenuItem(stringResource(R.string.delete), color = FailedRed) {
                                deleteFor = info
                            },
                        ),
                    )
                }
            }
            // The "Add account" row comes after every account row. It uses the same 16/10 dp
            // padding and 40 dp leading circle as AccountRow, so the two line up.
            Row(
                Modifier
                    .fillMaxWidth()
                    .combinedClickable(onClick = { onDismiss(); nav.push(Screen.AddProfile) })
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(40.dp)
                        .background(c.actionCircle, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painterResource(R.drawable.ic_add_white_24dp),
                        null,
                        modifier = Modifier.size(22.dp),
                    )
                }
                Spacer(Modifier.width(16.dp))
                Text(
                    stringResource(R.string.add_account),
                    color = c.preview,
                    fontSize = 16.sp,
                )
            }
        }
    }

    // This dialog is composed outside the switcher dialog. The edited tag starts from info.tag and
    // is remembered only while tagFor is not null.
    tagFor?.let { info ->
        var tag by remember { mutableStateOf(info.tag) }
        RalteNoDialog(
            onDismiss = { tagFor = null },
            title = stringResource(R.string.profile_tag),
            message = stringResource(R.string.profile_tag_explain),
            negative = stringResource(R.string.cancel) to { tagFor = null },
            confirm = stringResource(R.string.ok) to {
                // tagFor is cleared first so the dialog closes. Surrounding spaces are trimmed
                // before saving, so "  work " is stored as "work".
                tagFor = null
                Logx.i("account ${info.id} tag set")
                RalteNo.core.account(info.id).setAccountTag(tag.trim())
            },
        ) {
            UnderlineField(
                value = tag,
                onValueChange = { tag = it },
                placeholder = stringResource(R.string.profile_tag_hint),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 12.dp),
            )
        }
    }

    deleteFor?.let { info ->
        // Size of the account's data directory, recomputed when the account changes.
        val sizeBytes = remember(info.id) {
            // Walks dataDir/accounts/<id>. The remember is keyed by info.id, so the walk runs
            // again only when a different account is chosen for deletion, not on every
            // recomposition. The walk runs on the thread that performs composition.
            dirSize(File(RalteNo.dataDir(), "accounts/${info.id}"))
        }
        RalteNoDialog(
            onDismiss = { deleteFor = null },
            title = stringResource(R.string.delete_account),
            negative = stringResource(R.string.cancel) to { deleteFor = null },
            confirm = stringResource(R.string.delete) to {
                deleteFor = null
                // The confirmation is closed before removal starts. nav is passed along to
                // removeAccountAndReset.
                RalteNo.scope.launch { removeAccountAndReset(info, nav) }
            },
            confirmColor = FailedRed,
        ) {
            Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(info.name, info.avatarPath, 48.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(info.name, color = c.text, fontSize = 17.sp,
                            fontWeight = FontWeight.Medium)
                        Text(relayAddress(info.account), color = c.preview, fontSize = 13.sp)
                        // The size line is left out when the total is 0 bytes, for example when
                        // the directory holds no files.
                        if (sizeBytes > 0) {
                            Text(
                                Formatter.formatShortFileSize(
                                    LocalContext.current, sizeBytes
                                ),
                                color = c.preview, fontSize = 13.sp,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    stringResource(R.string.delete_account_explain_with_name, info.name),
                    color = c.dialogText, fontSize = 16.sp, lineHeight = 19.sp,
                )
            }
        }
    }
}

/**
 * Walks the tree top-down and adds only the lengths of regular files, so directories themselves
 * count for nothing. For example, files of 1000 and 24 bytes in nested folders give 1024.
 */
private fun dirSize(dir: File): Long =
    dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

/**
 * Draws one account row. The current account gets the selected background and a bold name. Tap and
 * long-press are both handled by combinedClickable and passed to the caller.
 */
@Composable
private fun AccountRow(
    info: AccountInfo,
    current: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val c = LocalRalteNoColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (current) c.selected else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(info.name, info.avatarPath, 40.dp)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            // A blank name falls back to the relay address.
            Text(
                info.name.ifBlank { relayAddress(info.account) },
                color = c.text,
                fontSize = 16.sp,
                fontWeight = if (current) FontWeight.Bold
                else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank tag also falls back to the relay address, so an account with both name and
            // tag blank shows the address on both lines.
            Text(
                info.tag.ifBlank { relayAddress(info.account) },
                color = c.preview,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The muted icon and its 6 dp gap appear only for muted accounts and sit before the unread
        // badge.
        if (info.muted) {
            Image(
                painterResource(R.drawable.ic_volume_off_white_18dp), null,
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(c.preview),
            )
            Spacer(Modifier.width(6.dp))
        }
        // The badge appears only when the unread count is above zero. Its colour is c.badgeMuted
        // for muted accounts and c.badge otherwise.
        if (info.unread > 0) {
            Text(
                info.unread.toString(),
                modifier = Modifier
                    .background(if (info.muted) c.badgeMuted else c.badge, CircleShape)
                    .padding(horizontal = 7.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 12.sp,
            )
        }
    }
}
