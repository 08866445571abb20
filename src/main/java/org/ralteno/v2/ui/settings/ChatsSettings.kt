/*
 * Compose screens for chat and media settings and for the list of blocked contacts.
 * ChatsSettingsScreen keeps a copy of the account settings in state, and every change goes through
 * update, which stores the new copy both in that state and on the account. One string-keyed dialog
 * state decides which dialog is drawn below the scrolling list of rows. Picking a device delete
 * period first counts the messages it would remove and asks for a ticked confirmation. Backup
 * export runs only after the nested auth and storage callbacks, in a coroutine that shows a
 * progress dialog and then a result dialog. BlockedContactsScreen lists blocked contacts and
 * unblocks one after a confirm dialog.
 */
package org.ralteno.v2.ui.settings

import android.content.Context
import android.os.Environment
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.Prefs
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.AutoDownload
import org.ralteno.v2.core.Contact
import org.ralteno.v2.core.MediaQuality
import org.ralteno.v2.core.Settings
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.DialogButton
import org.ralteno.v2.ui.common.ProgressDialog
import org.ralteno.v2.ui.common.SecondaryButton
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.contacts.ContactRow
import org.ralteno.v2.ui.media.FileActions
import org.ralteno.v2.ui.media.rememberStorageAccess
import org.ralteno.v2.ui.relayAddress
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/**
 * Pairs of a period in seconds and its label, where null means never delete. For example 86400 =
 * 24 × 3600 is one day and 3024000 = 35 × 86400 is five weeks. The dialogs below address entries
 * by list index, so the order of entries matters.
 */
private val deleteAfterOptions = listOf(
    null to R.string.never,
    3600 to R.string.autodel_after_1_hour,
    86400 to R.string.autodel_after_1_day,
    604800 to R.string.autodel_after_1_week,
    3024000 to R.string.after_5_weeks,
    31536000 to R.string.autodel_after_1_year,
)

@Composable
fun ChatsSettingsScreen() {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    // Nothing is drawn when no account is selected.
    val account = RalteNo.account ?: return
    val scope = rememberCoroutineScope()

    // Read from the account once and then kept in state, so the rows show edits without reading
    // the account again.
    val settings = remember { mutableStateOf(account.settings()) }
    // The state and the account are written together so the shown labels never lag behind what was
    // stored.
    fun update(updated: Settings) {
        settings.value = updated
        account.setSettings(updated)
        Logx.i("settings updated $updated")
    }
    // This option lives in Prefs, not in the account Settings, so it bypasses update.
    var enterSends by remember { mutableStateOf(Prefs.enterSends) }
    // Holds null, "quality", "download", "delete", "deleteConfirm", "export" or "mnemonic"; only
    // one dialog shows at a time.
    var dialog by remember { mutableStateOf<String?>(null) }
    // Index into deleteAfterOptions, carried from the delete choice to the confirm step.
    var deleteChoice by remember { mutableStateOf<Int?>(null) }
    var deleteCount by remember { mutableIntStateOf(0) }
    var exporting by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    val auth = rememberDeviceAuth(stringResource(R.string.pref_backup))
    val storage = rememberStorageAccess()

    // A stored value that matches no option is labelled as never.
    val deleteAfterLabel = stringResource(
        deleteAfterOptions.firstOrNull { it.first == settings.value.deleteDeviceAfter }?.second ?: R.string.never
    )

    Column(Modifier.fillMaxSize().background(c.background)) {
        RalteNoToolbar(stringResource(R.string.pref_chats_and_media), onBack = { nav.pop() })
        Column(Modifier.verticalScroll(rememberScrollState())) {
            PrefRow(stringResource(R.string.pref_blocked_contacts),
                onClick = { nav.push(Screen.Blocked) })
            SwitchRow(stringResource(R.string.pref_read_receipts),
                stringResource(R.string.pref_read_receipts_explain),
                settings.value.readReceipts) { update(settings.value.copy(readReceipts = it)) }
            SwitchRow(stringResource(R.string.pref_enter_sends),
                stringResource(R.string.pref_enter_sends_explain), enterSends) {
                enterSends = it
                Prefs.enterSends = it
            }
            PrefRow(stringResource(R.string.pref_outgoing_media_quality),
                stringResource(if (settings.value.mediaQuality == MediaQuality.Balanced) R.string.pref_outgoing_balanced
                else R.string.pref_outgoing_worse), onClick = { dialog = "quality" })
            // The label is looked up by enum ordinal, so autoDownloadLabels must follow the order
            // of AutoDownload's entries.
            PrefRow(stringResource(R.string.auto_download_messages),
                autoDownloadLabel(context, settings.value.autoDownload.ordinal),
                onClick = { dialog = "download" })

            PrefSection(stringResource(R.string.delete_old_messages))
            PrefRow(stringResource(R.string.autodel_device_title), deleteAfterLabel,
                onClick = { dialog = "delete" })
            // Shown for information only: this row has no click handler.
            PrefRow(stringResource(R.string.autodel_server_title),
                stringResource(R.string.autodel_at_once))

            PrefSection(stringResource(R.string.pref_backup))
            // The export dialog opens only after the auth callback and then the storage callback
            // both run.
            PrefRow(stringResource(R.string.export_backup_desktop), onClick = {
                auth { storage { dialog = "export" } }
            })
            PrefRow(stringResource(R.string.wallet_export_mnemonic),
                stringResource(R.string.wallet_export_mnemonic_summary),
                onClick = { auth { dialog = "mnemonic" } })
        }
    }

    when (dialog) {
        "quality" -> ChoiceDialog(
            stringResource(R.string.pref_outgoing_media_quality),
            listOf(stringResource(R.string.pref_outgoing_balanced), stringResource(R.string.pref_outgoing_worse)),
            settings.value.mediaQuality.ordinal,
            onDismiss = { dialog = null }) {
            dialog = null
            // The chosen index maps straight to MediaQuality.entries, so the two labels must keep
            // Balanced first.
            update(settings.value.copy(mediaQuality = MediaQuality.entries[it]))
        }

        "download" -> ChoiceDialog(
            stringResource(R.string.auto_download_messages),
            AutoDownload.entries.map { autoDownloadLabel(context, it.ordinal) },
            settings.value.autoDownload.ordinal,
            onDismiss = { dialog = null }) {
            dialog = null
            update(settings.value.copy(autoDownload = AutoDownload.entries[it]))
        }

        "delete" -> ChoiceDialog(
            stringResource(R.string.autodel_device_title),
            deleteAfterOptions.map { stringResource(it.second) },
            deleteAfterOptions.indexOfFirst { it.first == settings.value.deleteDeviceAfter },
            onDismiss = { dialog = null }) {
            // Never is applied at once. Any other period is only counted here: picking index 2
            // counts messages older than 86400 seconds and moves to the confirm step, which stores
            // the value.
            val seconds = deleteAfterOptions[it].first
            if (seconds == null) {
                dialog = null
                update(settings.value.copy(deleteDeviceAfter = null))
            } else {
                deleteChoice = it
                deleteCount = account.countMessagesOlderThan(seconds)
                dialog = "deleteConfirm"
            }
        }

        "deleteConfirm" -> {
            // Falls back to index 0, the never option, if no choice was saved.
            val choice = deleteAfterOptions[deleteChoice ?: 0]
            // Remembered inside this branch, so the tick is cleared each time the confirm dialog
            // leaves the screen.
            var understood by remember { mutableStateOf(false) }
            RalteNoDialog({ dialog = null }, message = stringResource(
                R.string.autodel_device_ask, deleteCount, stringResource(choice.second)),
                confirm = Pair(stringResource(R.string.ok)) {
                    // OK does nothing until the box is ticked, and the dialog stays open.
                    if (!understood) return@Pair
                    dialog = null
                    update(settings.value.copy(deleteDeviceAfter = choice.first))
                }, negative = Pair(stringResource(R.string.cancel)) { dialog = null }) {
                Row(Modifier.fillMaxWidth()
                    .clickable { understood = !understood }
                    .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = understood, onCheckedChange = { understood = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = c.dialogAccent, uncheckedColor = c.hint))
                    Text(stringResource(R.string.autodel_confirm), color = c.text, fontSize = 16.sp)
                }
            }
        }

        "export" -> {
            // The account list and this account's info are read once while the dialog is open.
            val accounts = remember { RalteNo.core.accounts() }
            val me = remember { account.info() }
            RalteNoDialog({ dialog = null },
                title = stringResource(R.string.pref_backup),
                message = stringResource(R.string.pref_backup_export_explain)) {
                Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 8.dp)) {
                    SecondaryButton(
                        stringResource(R.string.pref_backup_export_x, relayAddress(me.account)),
                        Modifier.fillMaxWidth()) {
                        dialog = null
                        exportBackups(scope, { exporting = it }, context, { result = it }, listOf(me.id))
                    }
                    // The export-all button appears only when there is more than one account.
                    if (accounts.size > 1) {
                        Spacer(modifier = Modifier.height(12.dp))
                        SecondaryButton(
                            stringResource(R.string.pref_backup_export_all, accounts.size),
                            Modifier.fillMaxWidth()) {
                            dialog = null
                            exportBackups(scope, { exporting = it }, context, { result = it }, accounts.map { it.id })
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Spacer(modifier = Modifier.weight(1f))
                        DialogButton(stringResource(R.string.cancel), c.dialogAccent) { dialog = null }
                    }
                }
            }
        }

        "mnemonic" -> MnemonicDialog { dialog = null }
    }

    // Shown while exportBackups runs, and cleared through the setExporting callback.
    if (exporting) ProgressDialog(stringResource(R.string.one_moment))
    // Holds the success or failure text from an export until the user dismisses it.
    result?.let {
        RalteNoDialog({ result = null }, message = it,
            confirm = Pair(stringResource(R.string.ok)) { result = null })
    }
}

/** Writes backups to cacheDir/backup and hands each file to FileActions for export. */
private fun exportBackups(scope: CoroutineScope, setExporting: (Boolean) -> Unit,
        context: Context, setResult: (String) -> Unit, ids: List<Int>) {
    // Set before the coroutine starts so the progress dialog appears right away.
    setExporting(true)
    scope.launch {
        // Any leftovers from an earlier run are removed before writing new files.
        val backupDir = File(context.cacheDir, "backup").also { it.deleteRecursively(); it.mkdirs() }
        // A failure for any id stops the whole map. Files already handed to FileActions for
        // earlier ids stay exported.
        val result = runCatching {
            ids.map { id ->
                val exported = RalteNo.core.account(id).exportBackup(backupDir.path, null)
                val name = File(exported).name
                // A false return throws with "copy failed", which ends up in onFailure as the
                // message shown to the user.
                check(FileActions.export(context, exported, name, "application/octet-stream")) { "copy failed" }
                // The cached copy is removed only after a successful hand-off.
                File(exported).delete()
                name
            }
        }
        setExporting(false)
        result.onSuccess { names ->
            Logx.i("backup exported ${names.size}")
            // Each name gets the Downloads directory name as a prefix, and the results are joined
            // with commas.
            val files = names.joinToString { "${Environment.DIRECTORY_DOWNLOADS}/$it" }
            setResult(context.getString(R.string.pref_backup_written_to_x, files))
        }.onFailure {
            Logx.w("backup export failed", it)
            // When the exception has no message, only the aborted text is shown.
            setResult(context.getString(R.string.export_aborted) + "\n\n" + (it.message ?: ""))
        }
    }
}

/**
 * Indexed by AutoDownload ordinal. The null first entry means no size limit.
 */
private val autoDownloadLabels = listOf(null, "160 KiB", "640 KiB", "5 MiB", "25 MiB")

/**
 * Index 0 gives the all-messages label, while index 2 fills up_to_x with "640 KiB".
 */
private fun autoDownloadLabel(context: Context, index: Int) =
    autoDownloadLabels[index]?.let { context.getString(R.string.up_to_x, it) }
        ?: context.getString(R.string.pref_show_emails_all)

// Blocked Contacts

@Composable
fun BlockedContactsScreen() {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val account = RalteNo.account ?: return
    val blocked = coreQuery<List<Contact>>(emptyList(), arrayOf<Any>()) {
        account.blockedContacts()
    }
    var ask by remember { mutableStateOf<Contact?>(null) }

    Column(Modifier.fillMaxSize().background(c.background)) {
        RalteNoToolbar(stringResource(R.string.pref_blocked_contacts), onBack = { nav.pop() })
        // The hint replaces the list whenever the query result is empty.
        if (blocked.value.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.blocked_empty_hint), color = c.hint, fontSize = 18.sp)
            }
        } else LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by contact id, so rows keep their identity when the list changes.
            items(blocked.value, key = { it.id }) { contact ->
                ContactRow(contact, onClick = { ask = contact })
            }
        }
    }

    // A non-null ask means the unblock dialog is open for that contact.
    ask?.let { contact ->
        RalteNoDialog({ ask = null },
            message = stringResource(R.string.ask_unblock_contact),
            confirm = Pair(stringResource(R.string.menu_unblock_contact)) {
                // Confirming unblocks the contact on the account and then closes the dialog.
                account.unblockContact(contact.id)
                Logx.i("unblock contact ${contact.id}")
                ask = null
            }, negative = Pair(stringResource(R.string.cancel)) { ask = null })
    }
}
