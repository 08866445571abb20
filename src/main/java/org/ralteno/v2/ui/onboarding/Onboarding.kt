/*
 * Runs the onboarding flow: a welcome screen, a screen that creates a new profile and one that
 * imports a profile from a recovery phrase. The profile being drafted lives in Draft:
 * CreateProfileScreen writes its name and avatar, ServerRow writes its node, and createAccount
 * reads all three and then clears the name and avatar. Each screen keeps its dialog flags in
 * remembered MutableState objects and passes those objects to plain helper functions. The helpers
 * launch the slow work on the screen's coroutine scope and hand it the same working and error
 * states, so the progress and error dialogs follow that work without anything being returned.
 * Helpers set the working flag before launching, so the progress dialog is on screen at once.
 */
package org.ralteno.v2.ui.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.BackupProtection
import org.ralteno.v2.core.CoreException
import org.ralteno.v2.core.ProxySettings
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.AvatarChooser
import org.ralteno.v2.ui.common.AvatarPicker
import org.ralteno.v2.ui.common.MenuItem
import org.ralteno.v2.ui.common.OverflowMenu
import org.ralteno.v2.ui.common.PrimaryButton
import org.ralteno.v2.ui.common.ProgressDialog
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoMenu
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.SecondaryButton
import org.ralteno.v2.ui.common.ToolbarIcon
import org.ralteno.v2.ui.common.UnderlineField
import org.ralteno.v2.ui.common.copyToClipboard
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.proxy.ProxyToolbarIcon
import org.ralteno.v2.ui.settings.SecureWindow
import org.ralteno.v2.ui.settings.SwitchRow
import org.ralteno.v2.ui.theme.Accent
import org.ralteno.v2.ui.theme.LocalRalteNoColors

private const val NODE_SITE = "www.onboarding-node.example"

/**
 * Adds an account for the mnemonic, applies the drafted profile and the
 * welcome message, then activates the account.
 */
internal suspend fun createAccount(mnemonic: String, welcome: String) {
    // The node is read once for addAccount; a null node is what the "automatic" entry of ServerRow
    // stores.
    val node = Draft.node
    // If addAccount throws, the exception leaves this function before any profile is set or the
    // draft is cleared, so the user can retry with the same draft.
    val id = RalteNo.core.addAccount(mnemonic, node)
    // The log shows "auto" when no node was chosen.
    Logx.i("account $id added node=${Draft.node ?: "auto"}")
    // New identities take their name/picture from the drafted profile
    if (Draft.name.isNotBlank() || Draft.avatar != null) {
        // The name is trimmed before it is stored, so a draft name of "  Blue Fox " becomes "Blue
        // Fox". A blank name with an avatar is still applied, as an empty name.
        RalteNo.core.account(id).setProfile(Draft.name.trim(), Draft.avatar)
    }
    // A failing welcome message is only logged
    runCatching { RalteNo.core.account(id).addDeviceMessage(welcome) }
        .onFailure { Logx.w("welcome message failed", it) }
    // The draft is cleared on the main dispatcher, the thread the composables that read Draft run
    // on, and only after the profile was applied from it.
    withContext(Dispatchers.Main) {
        Draft.name = ""
        Draft.avatar = null
    }
    // Activation comes last, so the account already has its profile and welcome message when it
    // becomes active.
    RalteNo.activate(id)
}

/**
 * The welcome screen, also used to add another account when [adding] is true.
 * Shows the splash illustration and the two buttons, plus the dialogs for the
 * alternative logins, the backup import, progress and errors.
 */
@Composable
fun WelcomeScreen(adding: Boolean = false) {
    // Navigator used by the toolbar back action, the create button and the alternative logins
    // dialog.
    val nav = LocalNav.current
    val context = LocalContext.current
    // Scope tied to this composition; the picker result and the backup import run on it.
    val scope = rememberCoroutineScope()

    // Whether the "alternative logins" dialog is shown.
    val haveProfileState = remember { mutableStateOf(false) }
    // The MutableState object is kept as well as the delegate, so the dialog content can close the
    // dialog through it.
    var haveProfile by haveProfileState
    // The picked backup and its protection, until the import dialog is confirmed
    // or cancelled.
    val backupState = remember { mutableStateOf<Pair<String, BackupProtection>?>(null) }
    var backup by backupState
    // Set by submitBackup while the import runs.
    val workingState = remember { mutableStateOf(false) }
    var working by workingState
    // Message for the error dialog; null hides the dialog. The picker handling and the import
    // report failures through this state.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Document picker for the account-bundle import; the result resolves to
    // backup state via [onPickerResult].
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> onPickerResult(scope, context, backupState, errorState, uri) }

    // The splash is drawn first and the buttons after it, so the buttons sit on top of the image.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Splash illustration, full-bleed.
        Image(
            painter = painterResource(R.drawable.splash),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Toolbar with a back action on a transparent bar, only when adding an account.
        if (adding) {
            val title = stringResource(R.string.add_account)
            // The transparent background lets the splash show through the toolbar.
            RalteNoToolbar(title, onBack = { nav.pop() }, background = Color.Transparent)
        }

        // Button stack, 136dp above the bottom edge, 228dp wide.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 136.dp)
                .width(228.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Primary button: black, radius 8dp, 48dp tall, white 14sp medium text.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black)
                    .clickable { nav.push(Screen.CreateProfile) },
                contentAlignment = Alignment.Center,
            ) {
                // Locale.ROOT keeps the upper-casing the same on every device locale.
                Text(
                    stringResource(R.string.onboarding_create_instant_account)
                        .uppercase(Locale.ROOT),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(16.dp))
            // Outlined second button; it opens the alternative logins dialog instead of
            // navigating.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(BorderStroke(1.dp, Color.Black), RoundedCornerShape(8.dp))
                    .clickable { haveProfile = true },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.onboarding_alternative_logins)
                        .uppercase(Locale.ROOT),
                    color = Color.Black,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }

    // "Alternative logins": offers the bundle picker.
    if (haveProfile) {
        // Strings are read here, in composable scope, because the dialog callbacks can't call
        // stringResource.
        val alternativeLoginsTitle = stringResource(R.string.onboarding_alternative_logins)
        val cancelLabel = stringResource(R.string.cancel)
        // The content gets the flag's state object so its buttons can close this dialog before
        // they act.
        RalteNoDialog(
            onDismiss = { haveProfile = false },
            title = alternativeLoginsTitle,
            negative = cancelLabel to { haveProfile = false },
            content = { AlternativeLoginsContent(nav, picker, haveProfileState) },
        )
    }

    // Import dialog for a picked backup; confirming starts the import.
    backup?.let { (path, protection) ->
        val passwordField = remember { mutableStateOf("") }
        // The dialog exists only while backup is non-null; cancel, dismiss and back press all
        // clear backup, which also drops the remembered password field.
        val dialogTitle = stringResource(R.string.import_backup_title)
        val cancelLabel = stringResource(R.string.cancel)
        val okLabel = stringResource(R.string.ok)
        // Keyed on protection, scope and path only. passwordField needs no key because it is
        // remembered inside this block, so it stays the same object while the dialog is up and
        // starts empty for each newly picked backup.
        val confirm = remember(protection, scope, path) {
            { submitBackup(protection, scope, passwordField, backupState, workingState, path, errorState) }
        }
        // Confirming runs submitBackup, which clears backup itself, so this dialog closes as the
        // progress dialog opens.
        RalteNoDialog(
            onDismiss = { backup = null },
            title = dialogTitle,
            confirm = okLabel to confirm,
            negative = cancelLabel to { backup = null },
            dismissOnBackPress = true,
            content = { secretField(protection, passwordField) },
        )
    }

    // Shown while the import runs; the import code clears working when it ends.
    if (working) {
        ProgressDialog(stringResource(R.string.one_moment))
    }
    // Dismissing or confirming sets error back to null, which removes the dialog.
    error?.let {
        val errorTitle = stringResource(R.string.error)
        val okLabel = stringResource(R.string.ok)
        RalteNoDialog(
            onDismiss = { error = null },
            title = errorTitle,
            message = it,
            confirm = okLabel to { error = null },
        )
    }
}

// -- Welcome / backup import ------------------------------------------------------

/** Read the have-profile flag. */
private fun haveProfileValue(state: MutableState<Boolean>): Boolean = state.value

/** Write the have-profile flag. */
private fun setHaveProfile(state: MutableState<Boolean>, value: Boolean) {
    // These accessors let the non-composable helpers read and write the screen's states without
    // the delegates.
    state.value = value
}

/** Read the staged backup. */
private fun backupValue(state: MutableState<Pair<String, BackupProtection>?>): Pair<String, BackupProtection>? = state.value

/** Write the staged backup. */
private fun setBackup(state: MutableState<Pair<String, BackupProtection>?>, value: Pair<String, BackupProtection>?) {
    state.value = value
}

/** Read the import-in-progress flag. */
private fun workingValue(state: MutableState<Boolean>): Boolean = state.value

/** Write the import-in-progress flag. */
private fun setWorking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Read the import error message. */
private fun errorValue(state: MutableState<String?>): String? = state.value

/** Write the import error message. */
private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

/** Called once the file manager returns a backup file. */
private fun onPickerResult(scope: CoroutineScope, context: Context, backup: MutableState<Pair<String, BackupProtection>?>, error: MutableState<String?>, uri: Uri?) {
    // The document picker returns a null Uri when the user backs out without choosing, so nothing
    // is staged.
    if (uri == null) return
    // openBackup is handed the backup and error states and reports through them; nothing is
    // returned to this caller.
    scope.launch {
        openBackup(context, uri, backup, error)
    }
}

/** Buttons for importing a profile from a recovery phrase or from a backup file. */
@Composable
private fun AlternativeLoginsContent(nav: Navigator, picker: ManagedActivityResultLauncher<Array<String>, Uri?>, haveProfile: MutableState<Boolean>) {
    // Each button closes the dialog through the shared state before it acts, so the dialog is gone
    // when the next screen or the picker appears.
    Column(
        modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SecondaryButton(stringResource(org.ralteno.v2.R.string.wallet_import_mnemonic), Modifier.fillMaxWidth(), {
            setHaveProfile(haveProfile, false); nav.push(Screen.ImportProfile)
        })
        Spacer(Modifier.height(12.dp))
        SecondaryButton(stringResource(org.ralteno.v2.R.string.import_backup_title), Modifier.fillMaxWidth(), {
            setHaveProfile(haveProfile, false); picker.launch(arrayOf("*/*"))
        })
        Spacer(Modifier.height(16.dp))
    }
}

/** Read the secret (passphrase or recovery phrase) text. */
private fun secretValue(state: MutableState<String>): String = state.value

/** Write the secret (passphrase or recovery phrase) text. */
private fun setSecret(state: MutableState<String>, value: String) {
    state.value = value
}

/** Submit the secret to unlock/import the backup. */
private fun submitBackup(protection: BackupProtection, scope: CoroutineScope, secret: MutableState<String>, backup: MutableState<Pair<String, BackupProtection>?>, working: MutableState<Boolean>, path: String, error: MutableState<String?>) {
    // A recovery phrase is normalized first, so "Apple,  BANANA\n cherry" is sent as "apple banana
    // cherry"; a passphrase is sent exactly as typed.
    val passphrase = if (protection == BackupProtection.RecoveryPhrase) normalizeMnemonic(secretValue(secret)) else secretValue(secret)
    // Clearing backup closes the import dialog before working opens the progress dialog, so both
    // are never shown together.
    setBackup(backup, null)
    setWorking(working, true)
    scope.launch {
        // The passphrase was captured above, so clearing backup doesn't lose the path or the
        // secret. Errors and the end of work come back through error and working.
        restoreWelcomeBackup(path, passphrase, error, working)
    }
}

/** Secret input; masks passphrases and gives recovery phrases several lines. */
@Composable
private fun secretField(protection: BackupProtection, secret: MutableState<String>) {
    // A recovery phrase gets the mnemonic hint and three lines. Only Passphrase is masked and gets
    // a password keyboard; any other protection gets the password hint and one unmasked line.
    val phrase = protection == BackupProtection.RecoveryPhrase
    UnderlineField(
        value = secretValue(secret),
        onValueChange = { setSecret(secret, it) },
        placeholder = stringResource(
            if (phrase) org.ralteno.v2.R.string.wallet_mnemonic_input_hint
            else org.ralteno.v2.R.string.password
        ),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 16.dp),
        password = protection == BackupProtection.Passphrase,
        minLines = if (phrase) 3 else 1,
        keyboardOptions = KeyboardOptions(keyboardType = if (protection == BackupProtection.Passphrase) KeyboardType.Password else KeyboardType.Text),
    )
}

// The server row of the onboarding screen, with its loaded node list,
// its dropdown of servers, and the selection that it drives.
@Composable
private fun ServerRow() {
    // Theme colors used for the label, the value and the arrow.
    val c = LocalRalteNoColors.current
    // Null means still loading: the label reads "loading" and the row can't be tapped.
    var nodes by remember { mutableStateOf<List<String>?>(null) }
    var open by remember { mutableStateOf(false) }
    // Keyed on Unit, so the list loads once each time the row enters composition.
    LaunchedEffect(Unit) {
        nodes = try {
            // Only CoreException falls back; any other exception thrown here is not caught.
            RalteNo.core.nodes()
        } catch (e: CoreException) {
            Logx.w("node list failed", e)
            // Fall back to a fixed set of server hosts when the list can't be loaded
            (1..5).map { "server$it.example" }
        }
    }
    // Read once so the label and the first menu item share the same text.
    val automatic = stringResource(R.string.automatic)
    Row(
        Modifier.fillMaxWidth().height(56.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(stringResource(R.string.pref_server), Modifier.width(65.dp), color = c.text, fontSize = 16.sp)
        Box(Modifier.weight(1f)) {
            // Tapping is disabled until nodes is set, so the menu can only open after a list,
            // loaded or fallback, is there.
            Row(
                Modifier.fillMaxWidth().clickable(enabled = nodes != null) { open = true }.padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // After loading, the label is the chosen node, or the "automatic" text when
                // Draft.node is null.
                val label = when {
                    nodes == null -> stringResource(R.string.loading)
                    else -> Draft.node ?: automatic
                }
                Text(label, Modifier.weight(1f), color = c.text, fontSize = 16.sp)
                Icon(Icons.Default.ArrowDropDown, null, tint = c.text)
                Spacer(Modifier.width(12.dp))
            }
            // The first item stores null in Draft.node, which createAccount treats as automatic.
            // The offset moves the menu 8dp left and 36dp up from the row.
            RalteNoMenu(
                open, { open = false },
                buildList {
                    add(MenuItem(automatic) { Draft.node = null })
                    // orEmpty only covers the null type; the menu can't open while the list is
                    // null.
                    nodes.orEmpty().forEach { n -> add(MenuItem(n) { Draft.node = n }) }
                },
                offset = DpOffset((-8).dp, (-36).dp)
            )
        }
    }
}

/**
 * Collects a name, avatar and server into Draft, then generates a mnemonic and shows it. Copying
 * the mnemonic clears the dialog and starts account creation, with progress and errors shown as
 * dialogs. The mnemonic, generating, working and error states are held as MutableState objects so
 * the helpers can write them.
 */
@Composable
fun CreateProfileScreen() {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var chooserOpen by remember { mutableStateOf(false) }
    val moreOptionsState = remember { mutableStateOf(false) }
    var moreOptionsOpen by moreOptionsState
    val generatingState = remember { mutableStateOf(false) }
    // Read-only delegate; onGenerateClick and the generation coroutine write it through
    // generatingState.
    val generating by generatingState
    val mnemonicState = remember { mutableStateOf<String?>(null) }
    var mnemonic by mnemonicState
    val workingState = remember { mutableStateOf(false) }
    val working by workingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    Column(modifier = Modifier
        .fillMaxSize()
        .background(c.background)) {
        // Trailing actions: the proxy icon, then a menu that opens proxy settings and the log.
        RalteNoToolbar(stringResource(R.string.onboarding_create_instant_account), onBack = { nav.pop() }, trailing = {
            ProxyToolbarIcon()
            OverflowMenu(
                listOf(
                    MenuItem(stringResource(R.string.proxy_settings), onClick = { nav.push(Screen.Proxy) }),
                    MenuItem(stringResource(R.string.pref_view_log), onClick = { nav.push(Screen.Log) }),
                )
            )
        })
        Column(modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 16.dp)) {

            // Avatar and display name side by side near the top.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 20.dp)) {
                // The picker only opens the chooser; the chosen avatar reaches Draft through
                // onResult below.
                AvatarPicker(avatar = Draft.avatar, size = 64.dp) { chooserOpen = true }
                Spacer(Modifier.width(14.dp))
                // Typing writes straight to Draft.name, the same value onGenerateClick checks and
                // createAccount uses.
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
            // Server selection writes Draft.node.
            ServerRow()
            Spacer(Modifier.height(2.dp))

            Text(stringResource(R.string.set_name_and_avatar_explain), fontSize = 14.sp, color = c.hint)

            // Instance-agreement notice; tapping it opens the server's site.
            Text(stringResource(R.string.instant_onboarding_agree_instance, "www.server.example"),
                fontSize = 16.sp, color = Accent,
                modifier = Modifier
                    .padding(top = 20.dp)
                    .clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.server.example"))) })

            Spacer(Modifier.height(20.dp))
            // onGenerateClick reports progress through generating and its result through
            // mnemonic. A non-null mnemonic opens the backup dialog.
            PrimaryButton(stringResource(R.string.instant_onboarding_create), Modifier.fillMaxWidth(), { onGenerateClick(context, scope, generatingState, mnemonicState) })
            Spacer(Modifier.height(16.dp))
            // Opens the more options dialog.
            SecondaryButton(stringResource(R.string.menu_more_options), Modifier.fillMaxWidth()) { moreOptionsOpen = true }
            Spacer(Modifier.height(24.dp))
        }
    }

    // onResult stores the chooser's result in Draft.avatar, which AvatarPicker above then shows.
    if (chooserOpen) AvatarChooser(hasAvatar = Draft.avatar != null, onDismiss = { chooserOpen = false }, onResult = { Draft.avatar = it })
    // Generation and account creation each have their own progress dialog, driven by separate
    // flags.
    if (generating) ProgressDialog(stringResource(R.string.wallet_generating_mnemonic))
    if (working) ProgressDialog(stringResource(R.string.one_moment))
    error?.let { RalteNoDialog(onDismiss = { error = null }, title = stringResource(R.string.error), message = it, confirm = stringResource(R.string.ok) to { error = null }) }
    // The dialog's content gets the state object so its button can close the dialog before
    // navigating.
    if (moreOptionsOpen) {
        RalteNoDialog(onDismiss = { moreOptionsOpen = false }, title = stringResource(R.string.menu_more_options),
            negative = stringResource(R.string.cancel) to { moreOptionsOpen = false }) {
            // The options content closes this dialog itself through its state.
            MoreOptionsContent(nav, moreOptionsState)
        }
    }
    // The dialog stays while mnemonic is non-null. Cancel discards the generated words and creates
    // no account; selectable lets the user select the words.
    mnemonic?.let { m ->
        // The backup dialog can only be left through its buttons.
        RalteNoDialog(onDismiss = {}, title = stringResource(R.string.wallet_backup_title),
            message = stringResource(R.string.wallet_backup_message, m),
            confirm = stringResource(R.string.wallet_copy_and_login) to {
                // working and error are handed over as states, so the progress and error dialogs
                // above follow this call. Clearing mnemonic closes the backup dialog.
                onCopyMnemonicClick(context, m, scope, mnemonicState, workingState, errorState)
            },
            negative = stringResource(R.string.cancel) to { mnemonic = null },
            selectable = true)
    }
}

/**
 * Plain accessors over the create-profile states, used by the helpers that have no delegates.
 */
private fun readChooser(chooser: MutableState<Boolean>): Boolean = chooser.value

private fun writeChooser(chooser: MutableState<Boolean>, value: Boolean) {
    chooser.value = value
}

private fun readMoreOptions(moreOptions: MutableState<Boolean>): Boolean = moreOptions.value

private fun writeMoreOptions(moreOptions: MutableState<Boolean>, value: Boolean) {
    moreOptions.value = value
}

private fun readGenerating(generating: MutableState<Boolean>): Boolean = generating.value

private fun writeGenerating(generating: MutableState<Boolean>, value: Boolean) {
    generating.value = value
}

private fun readMnemonic(mnemonic: MutableState<String?>): String? = mnemonic.value

private fun writeMnemonic(mnemonic: MutableState<String?>, value: String?) {
    mnemonic.value = value
}

private fun readWorking(working: MutableState<Boolean>): Boolean = working.value

private fun writeWorking(working: MutableState<Boolean>, value: Boolean) {
    working.value = value
}

private fun readError(error: MutableState<String?>): String? = error.value

private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

// Requires a profile name before starting mnemonic generation.
private fun onGenerateClick(
    context: Context,
    scope: CoroutineScope,
    generating: MutableState<Boolean>,
    mnemonic: MutableState<String?>,
) {
    // A name of only spaces counts as blank, so it gets the toast and generation doesn't start.
    if (Draft.name.isBlank()) {
        toast(context, context.getString(R.string.please_enter_name))
    } else {
        // Generating is set before the launch so the progress dialog shows at once;
        // generateMnemonicInto gets both states and reports through them.
        writeGenerating(generating, true)
        scope.launch { generateMnemonicInto(mnemonic, generating) }
    }
}

// "Alternative logins" entry: closes the options sheet and opens profile import.
@Composable
private fun MoreOptionsContent(
    nav: Navigator,
    moreOptions: MutableState<Boolean>,
) {
    // The click handler is remembered per nav. moreOptions is remembered by the caller, so the
    // handler keeps pointing at the same state across recompositions.
    SecondaryButton(
        stringResource(R.string.onboarding_alternative_logins),
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        remember(nav) {
            {
                // Closing first means the dialog isn't still open when the user comes back from
                // the import screen.
                writeMoreOptions(moreOptions, false)
                nav.push(Screen.ImportProfile)
            }
        },
    )
    Spacer(Modifier.height(16.dp))
}

// Copies the mnemonic, clears it from the screen and continues profile creation.
private fun onCopyMnemonicClick(
    context: Context,
    words: String,
    scope: CoroutineScope,
    mnemonic: MutableState<String?>,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The words are copied before mnemonic is cleared; the words parameter keeps them for the
    // account creation below.
    copyToClipboard(context, words, true)
    toast(context, context.getString(R.string.wallet_mnemonic_copied))
    // Clearing mnemonic closes the backup dialog, and setting working then replaces it with the
    // progress dialog.
    writeMnemonic(mnemonic, null)
    writeWorking(working, true)
    // createProfileAccount gets error and working, so it ends the progress dialog and reports
    // failures.
    scope.launch { createProfileAccount(words, context, error, working) }
}

// Lower-cases the text and collapses every run of non-letters into a single space.
private fun normalizeMnemonic(text: String): String =
    text.lowercase(Locale.ROOT).replace(Regex("[^a-z]+"), " ").trim()

/**
 * Reads a recovery phrase, checks it, shows the address it derives for confirmation and then
 * imports it. Server, proxy and log are reachable from the same screen. Validation and import are
 * plain helpers that write the screen's remembered states.
 */
@Composable
fun ImportProfileScreen() {
    SecureWindow()
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each state is passed as an object to validateImport and startImport, which write it; the
    // dialogs below read it.
    val text = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val invalid = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val confirmAddress = remember { mutableStateOf<Pair<String, String>?>(null) }

    // The toolbar check icon and the import text both run this same validation.
    val submit = { validateImport(context, text, invalid, confirmAddress, error) }
    // Only reached from the address confirmation, so the import starts only after validation and
    // the user's approval.
    val onImport: (String) -> Unit = { given ->
        startImport(scope, working, context, error, given)
    }

    Column(Modifier.fillMaxSize().background(c.background),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        RalteNoToolbar(stringResource(R.string.onboarding_alternative_logins), R.drawable.ic_close_white_24dp,
            onBack = { nav.pop() }) {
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
            // Autocorrect is off and the keyboard type is Password, so the phrase is entered
            // without word suggestions.
            UnderlineField(text.value, { text.value = it },
                stringResource(R.string.wallet_mnemonic_input_hint), Modifier.padding(horizontal = 4.dp),
                false, 3,
                KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password))
            Text(stringResource(R.string.wallet_mnemonic_paste_hint),
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                color = c.hint, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            // Same server selection as on the create screen, writing Draft.node.
            ServerRow()
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top) {
                Text(
                    stringResource(R.string.wallet_import_mnemonic),
                    modifier = Modifier.clip(RoundedCornerShape(4.dp)).clickable { submit() }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    color = Accent, fontSize = 18.sp)
            }
            Text(stringResource(R.string.login_no_servers_hint), modifier = Modifier.padding(top = 32.dp),
                color = c.hint, fontSize = 14.sp, lineHeight = 18.sp)

            // Collected as state so the switch follows proxy changes made on the proxy screen.
            val proxy = RalteNo.proxy.collectAsState()
            Spacer(Modifier.height(16.dp))
            // The switch only shows RalteNo.proxy; tapping it opens the proxy screen instead of
            // toggling, so its state changes only there.
            SwitchRow(stringResource(R.string.proxy_use_proxy), checked = proxy.value.enabled,
                indent = 4.dp, onCheckedChange = { nav.push(Screen.Proxy) })
            Text(stringResource(R.string.pref_view_log), modifier = Modifier.clickable { nav.push(Screen.Log) }
                .padding(horizontal = 4.dp, vertical = 12.dp),
                color = Accent, fontSize = 16.sp)
        }
    }

    // Turned on by startImport before the import coroutine starts.
    if (working.value) ProgressDialog(stringResource(R.string.one_moment))

    // The pair holds the normalized words and the address derived from them; only the address is
    // shown.
    confirmAddress.value?.let { (mnemonic, address) ->
        RalteNoDialog(
            onDismiss = { confirmAddress.value = null },
            title = stringResource(R.string.wallet_confirm_address_title),
            message = stringResource(R.string.wallet_confirm_address_message) +
                "\n\n$address\n\n" +
                stringResource(R.string.wallet_confirm_address_question),
            confirm = stringResource(R.string.wallet_confirm_continue) to
                { resetAndImport(onImport, mnemonic, confirmAddress) },
            negative = stringResource(R.string.cancel) to { confirmAddress.value = null },
            selectable = true
        )
    }

    // Shown when the normalized phrase isn't exactly 12 words.
    if (invalid.value) RalteNoDialog(
        onDismiss = { invalid.value = false },
        title = stringResource(R.string.wallet_validation_failed),
        message = stringResource(R.string.wallet_invalid_mnemonic),
        confirm = stringResource(R.string.ok) to { invalid.value = false }
    )

    // Shows a derivation failure from validateImport or an import error.
    error.value?.let {
        RalteNoDialog(
            onDismiss = { error.value = null },
            title = stringResource(R.string.error),
            message = it,
            confirm = stringResource(R.string.ok) to { error.value = null }
        )
    }
}

// ── Import ────────────────────────────────────────────────────────────────────

private fun importText(text: MutableState<String>) = text.value

/**
 * Accessors for the import screen's states, used by the non-composable helpers.
 */
private fun setImportText(text: MutableState<String>, s: String) {
    text.value = s
}

private fun isImportWorking(working: MutableState<Boolean>) = working.value

private fun setImportWorking(working: MutableState<Boolean>, v: Boolean) {
    working.value = v
}

private fun isImportInvalid(invalid: MutableState<Boolean>) = invalid.value

private fun setImportInvalid(invalid: MutableState<Boolean>, v: Boolean) {
    invalid.value = v
}

private fun importError(error: MutableState<String>) = error.value

private fun setImportError(error: MutableState<String?>, s: String) {
    error.value = s
}

private fun importConfirm(confirm: MutableState<Pair<String, String>?>) = confirm.value

private fun setImportConfirm(
    confirm: MutableState<Pair<String, String>?>,
    v: Pair<String, String>?,
) {
    confirm.value = v
}

/** Checks the entered mnemonic (12 words) and, if valid, asks to confirm its derived address. */
private fun validateImport(
    context: Context,
    text: MutableState<String>,
    invalid: MutableState<Boolean>,
    confirmAddress: MutableState<Pair<String, String>?>,
    error: MutableState<String?>,
) {
    // The text is normalized before counting, so extra spaces, commas or line breaks between words
    // don't change the count.
    val words = normalizeMnemonic(importText(text))
    when {
        // Empty after normalizing, for example only spaces or digits, gets a toast instead of a
        // dialog.
        words.isEmpty() -> toast(context, context.getString(R.string.wallet_enter_valid_mnemonic))
        // Splitting on one space works because normalizeMnemonic leaves single spaces only. Eleven
        // or thirteen words open the invalid dialog, and derivation isn't tried.
        words.split(" ").size != 12 -> setImportInvalid(invalid, true)
        else ->
            runCatching { RalteNo.core.addressForMnemonic(words) }
                .onSuccess { address -> setImportConfirm(confirmAddress, words to address) }
                .onFailure {
                    // A failure with no message still shows the error, with an empty string in
                    // place of the message.
                    setImportError(
                        error,
                        context.getString(R.string.wallet_derive_failed, it.message ?: ""),
                    )
                }
    }
}

private fun startImport(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    context: Context,
    error: MutableState<String?>,
    words: String,
): Job {
    // Set before the launch so the progress dialog appears at once; importProfileAccount receives
    // working and error to report back.
    setImportWorking(working, true)
    return scope.launch { importProfileAccount(words, context, error, working) }
}

private fun proxySettingsOf(proxy: State<ProxySettings>) = proxy.value

private fun resetAndImport(
    onImport: (String) -> Unit,
    words: String,
    confirmAddress: MutableState<Pair<String, String>?>,
) {
    // The confirm dialog is closed first. The words come from the pair the dialog was built with,
    // so clearing the state doesn't lose them.
    setImportConfirm(confirmAddress, null)
    onImport(words)
}
