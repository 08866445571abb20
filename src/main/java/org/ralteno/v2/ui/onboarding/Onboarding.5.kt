package org.ralteno.v2.ui.onboarding

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.AvatarChooser
import org.ralteno.v2.ui.common.AvatarPicker
import org.ralteno.v2.ui.common.MenuItem
import org.ralteno.v2.ui.common.OverflowMenu
import org.ralteno.v2.ui.common.PrimaryButton
import org.ralteno.v2.ui.common.ProgressDialog
import org.ralteno.v2.ui.common.SecondaryButton
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.UnderlineField
import org.ralteno.v2.ui.proxy.ProxyToolbarIcon
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.theme.accent

@Composable
fun CreateProfileScreen() {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each flag below shows one of the dialogs drawn after the layout. They are remembered only
    // for as long as this screen stays in composition.
    var chooserOpen by remember { mutableStateOf(false) }
    var moreOptionsOpen by remember { mutableStateOf(false) }
    var generating by remember { mutableStateOf(false) }
    var mnemonic by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(modifier = Modifier
        .fillMaxSize()
        .background(c.background)) {
        RalteNoToolbar(stringResource(R.string.onboarding_create_instant_account), onBack = { nav.pop() }, extraActions = {
            ProxyToolbarIcon()
            OverflowMenu(
                listOf(
                    MenuItem(stringResource(R.string.proxy_settings), onClick = { nav.push(Screen.Proxy) }),
                    MenuItem(stringResource(R.string.pref_view_log), onClick = { nav.push(Screen.Log) }),
                )
            )
        })
        // imePadding sits inside the scrolling column, so the keyboard shrinks the scroll area and
        // the name field can still be scrolled above it.
        Column(modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 16.dp)) {

            // Avatar and display name side by side near the top.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 20.dp)) {
                // Avatar and name live in Draft, not in local state, so the screen reads and
                // writes that shared object directly.
                AvatarPicker(avatar = Draft.avatar, size = 64.dp) { chooserOpen = true }
                Spacer(Modifier.width(14.dp))
                UnderlineField(
                    value = Draft.name,
                    onValueChange = { Draft.name = it },
                    placeholder = stringResource(R.string.pref_your_name),
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 4.dp),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                )
            }
            Spacer(Modifier.height(1.dp))
            ServerRow()
            Spacer(Modifier.height(2.dp))

            Text(stringResource(R.string.set_name_and_avatar_explain), fontSize = 14.sp, color = c.hint)

            // Instance-agreement notice; tapping it opens the server's site.
            Text(stringResource(R.string.instant_onboarding_agree_instance, "www.server.example"),
                fontSize = 16.sp, color = accent,
                modifier = Modifier
                    .padding(top = 20.dp)
                    .clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.server.example"))) })

            Spacer(Modifier.height(20.dp))
            // generateMnemonic reports progress through generating and its result through
            // mnemonic. A non-null mnemonic opens the backup dialog.
            PrimaryButton(stringResource(R.string.instant_onboarding_create), Modifier.fillMaxWidth(), { generateMnemonic(context, scope, { generating = it }, { mnemonic = it }) })
            Spacer(Modifier.height(16.dp))
            SecondaryButton(stringResource(R.string.menu_more_options), Modifier.fillMaxWidth()) { moreOptionsOpen = true }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The chosen avatar goes straight into Draft. The chooser is closed only through onDismiss.
    if (chooserOpen) AvatarChooser(hasAvatar = Draft.avatar != null, onDismiss = { chooserOpen = false }, onChoose = { Draft.avatar = it })
    if (generating) ProgressDialog(stringResource(R.string.wallet_generating_mnemonic))
    if (working) ProgressDialog(stringResource(R.string.one_moment))
    // Both dismissing and OK clear error, which removes this dialog.
    error?.let { RalteNoDialog(onDismiss = { error = null }, title = stringResource(R.string.error), message = it, confirm = stringResource(R.string.ok) to { error = null }) }
    if (moreOptionsOpen) {
        RalteNoDialog(onDismiss = { moreOptionsOpen = false }, title = stringResource(R.string.menu_more_options),
            dismiss = stringResource(R.string.cancel) to { moreOptionsOpen = false }) {
            // onDone lets the options content close this dialog itself.
            moreOptionsContent(nav, onDone = { moreOptionsOpen = false })
        }
    }
    // Clearing mnemonic is the only thing that hides this dialog. Cancel throws the phrase away,
    // and pressing create again generates a new one.
    mnemonic?.let { m ->
        // The backup dialog can only be left through its buttons.
        RalteNoDialog(onDismiss = {}, title = stringResource(R.string.wallet_backup_title),
            message = stringResource(R.string.wallet_backup_message, m),
            confirm = stringResource(R.string.wallet_copy_and_login) to {
                // working and error are handed over as setters, so the progress and error dialogs
                // above follow this call. The final lambda clears mnemonic and closes the backup
                // dialog.
                copyMnemonicAndLogin(context, m, scope, { working = it }, { error = it }) { mnemonic = null }
            },
            dismiss = stringResource(R.string.cancel) to { mnemonic = null },
            destructive = false,
            selectable = true)
    }
}
