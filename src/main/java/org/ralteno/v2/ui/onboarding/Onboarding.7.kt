package org.ralteno.v2.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.ProgressDialog
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.ToolbarIcon
import org.ralteno.v2.ui.common.UnderlineField
import org.ralteno.v2.ui.settings.SecureWindow
import org.ralteno.v2.ui.settings.SwitchRow
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.theme.accent

@Composable
fun ImportProfileScreen() {
    SecureWindow()
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Plain remember, not rememberSaveable, so the typed words are lost if the activity is
    // recreated.
    val text = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val invalid = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the (mnemonic, address) pair awaiting the user's confirmation; null means no confirm
    // dialog is shown.
    val confirmAddress = remember { mutableStateOf<Pair<String, String>?>(null) }

    // The state holders are passed in so the dialogs below react to whatever this sets: invalid,
    // confirmAddress or error.
    val submit = { submitMnemonic(context, text, invalid, confirmAddress, error) }
    // Receives working so the progress dialog stays up while the mnemonic is processed, and error
    // for any failure message.
    val onMnemonicChange = { given: String ->
        mnemonicChanged(scope, working, context, error, given)
    }

    Column(Modifier.fillMaxSize().background(c.background),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        RalteNoToolbar(stringResource(R.string.onboarding_alternative_logins), R.drawable.ic_close_white_24dp,
            onClick = { nav.pop() }) {
            ToolbarIcon(R.drawable.ic_check_white_24dp, onClick = { submit() })
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(24.dp))
            // Password keyboard type with autocorrect off asks the keyboard not to suggest or
            // learn the typed words.
            UnderlineField(text.value, { text.value = it },
                stringResource(R.string.wallet_mnemonic_input_hint), Modifier.padding(horizontal = 4.dp),
                false, 3,
                KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password))
            Text(stringResource(R.string.wallet_mnemonic_paste_hint),
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                color = c.hint, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            ServerRow()
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top) {
                Text(
                    stringResource(R.string.wallet_import_mnemonic),
                    modifier = Modifier.clip(RoundedCornerShape(4.dp)).clickable { submit() }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    color = accent, fontSize = 18.sp)
            }
            Text(stringResource(R.string.login_no_servers_hint), modifier = Modifier.padding(top = 32.dp),
                color = c.hint, fontSize = 14.sp, lineHeight = 18.sp)

            val proxy = RalteNo.proxy.collectAsState()
            Spacer(Modifier.height(16.dp))
            // The switch only shows RalteNo.proxy; tapping it opens the proxy screen instead of
            // toggling, so its state changes only there.
            SwitchRow(stringResource(R.string.proxy_use_proxy), checked = proxy.value.enabled,
                indent = 4.dp, onCheckedChange = { nav.push(Screen.Proxy) })
            Text(stringResource(R.string.pref_view_log), modifier = Modifier.clickable { nav.push(Screen.Log) }
                .padding(horizontal = 4.dp, vertical = 12.dp),
                color = accent, fontSize = 16.sp)
        }
    }

    if (working.value) ProgressDialog(stringResource(R.string.one_moment))

    // The mnemonic is carried in the pair so continuing uses exactly the words whose derived
    // address was shown.
    confirmAddress.value?.let { (mnemonic, address) ->
        RalteNoDialog(
            onDismissRequest = { confirmAddress.value = null },
            title = stringResource(R.string.wallet_confirm_address_title),
            text = stringResource(R.string.wallet_confirm_address_message) +
                "\n\n$address\n\n" +
                stringResource(R.string.wallet_confirm_address_question),
            confirmButton = stringResource(R.string.wallet_confirm_continue) to
                { confirmAddressAction(onMnemonicChange, mnemonic, confirmAddress) },
            dismissButton = stringResource(R.string.cancel) to { confirmAddress.value = null },
            selectableText = true
        )
    }

    if (invalid.value) RalteNoDialog(
        onDismissRequest = { invalid.value = false },
        title = stringResource(R.string.wallet_validation_failed),
        text = stringResource(R.string.wallet_invalid_mnemonic),
        confirmButton = stringResource(R.string.ok) to { invalid.value = false }
    )

    // A non-null message means a failure to show; resetting it to null closes the dialog.
    error.value?.let {
        RalteNoDialog(
            onDismissRequest = { error.value = null },
            title = stringResource(R.string.error),
            text = it,
            confirmButton = stringResource(R.string.ok) to { error.value = null }
        )
    }
}
