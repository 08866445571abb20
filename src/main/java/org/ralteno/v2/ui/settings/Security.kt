/*
 * Compose helpers that guard wallet secrets. One helper runs an action only after the system lock
 * screen confirms the user. Another blocks screenshots and screen capture while a screen is shown.
 * A dialog shows the mnemonic, the EVM address and the relay address. The device-credential gate
 * keeps the waiting action in remembered state between launching the credential screen and
 * receiving its result.
 */
package org.ralteno.v2.ui.settings

import android.app.Activity
import android.app.KeyguardManager
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.copyToClipboard
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.relayAddress
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/**
 * Returns a function that takes an action. If the device has no secure lock, the action runs at
 * once. Otherwise the action is stored, the confirm-credential screen is launched, and the action
 * runs only when that screen returns RESULT_OK.
 */
@Composable
fun rememberDeviceAuth(title: String): (() -> Unit) -> Unit {
    val ctx = LocalContext.current
    // Holds at most one waiting action, so a second call before the first result arrives
    // overwrites it and only the latest action runs.
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val ok = res.resultCode == Activity.RESULT_OK
        Logx.i("device auth ok=$ok")
        if (ok) pending.value?.invoke()
        // Cleared on success and on cancel alike, so an old action cannot run when a later result
        // arrives.
        pending.value = null
    }
    // Keyed on launcher and title, so a changed title produces a new lambda instead of keeping the
    // first title.
    return remember(launcher, title) {
        { action ->
            val km = ctx.getSystemService(KeyguardManager::class.java)!!
            // Without a secure lock there is nothing to confirm, so the intent stays null.
            // createConfirmDeviceCredentialIntent can also return null, and both cases fall
            // through to running the action directly.
            val intent = if (km.isDeviceSecure) km.createConfirmDeviceCredentialIntent(title, ctx.getString(R.string.enter_system_secret_to_continue)) else null
            if (intent == null) { Logx.d("device not secured, skipping auth"); action() } else { pending.value = action; launcher.launch(intent) }
        }
    }
}

/**
 * Adds FLAG_SECURE to the hosting activity's window while this composable is in the composition
 * and clears it on disposal. If the context is not an Activity, it does nothing.
 */
@Composable
fun SecureWindow() {
    val activity = LocalContext.current as? Activity ?: return
    DisposableEffect(activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}

/**
 * Wallet info dialog showing the mnemonic and evm address.
 *
 * @param onDismiss called when the dialog is dismissed or its ok button is clicked
 */
@Composable
fun MnemonicDialog(
    onDismiss: () -> Unit,
) {
    val c = LocalRalteNoColors.current
    val ctx = LocalContext.current
    // When there is no account, nothing is composed.
    val acc = RalteNo.account ?: return
    // The mnemonic and info are read once and kept for as long as the dialog stays in the
    // composition. A blank mnemonic shows only the no-mnemonic message, with no addresses.
    val mnemonic = remember { acc.mnemonic() }
    val info = remember { acc.info() }
    RalteNoDialog(
        onDismiss = onDismiss,
        title = stringResource(R.string.wallet_mnemonic_info_title),
        content = {
            Column(modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 16.dp)) {
                if (mnemonic.isBlank()) {
                    Text(text = stringResource(R.string.wallet_no_mnemonic), color = c.dialogText, fontSize = 16.sp)
                } else {
                    // Show phrase and EVM address
                    SelectionContainer {
                        Column {
                            // Phrase (highlighted)
                            Text(text = stringResource(R.string.wallet_mnemonic_label), color = c.dialogText, fontSize = 14.sp)
                            Text(
                                modifier = Modifier.padding(vertical = 6.dp),
                                color = c.text,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 24.sp,
                                text = mnemonic)
                            // Address
                            Text(
                                modifier = Modifier.padding(top = 8.dp),
                                text = stringResource(R.string.wallet_evm_address_label),
                                color = c.dialogText, fontSize = 14.sp)
                            Text(text = info.address, color = c.text, fontSize = 15.sp)
                            Text(modifier = Modifier.padding(top = 8.dp),
                                text = stringResource(R.string.wallet_email_address_label),
                                color = c.dialogText,
                                fontSize = 14.sp
                            )
                            Text(text = relayAddress(info.account), color = c.text, fontSize = 15.sp)
                        }
                    }
                }
            }
        },
        confirm = stringResource(R.string.ok) to onDismiss,
        negative = stringResource(R.string.wallet_copy_mnemonic) to {
            // Passes sensitive = true to the clipboard helper. The log line that follows records
            // only that a copy happened, never the phrase itself.
            copyToClipboard(ctx, mnemonic, sensitive = true)
            toast(ctx, ctx.getString(R.string.wallet_mnemonic_copied))
            Logx.i("mnemonic copied")
        },
    )
}
