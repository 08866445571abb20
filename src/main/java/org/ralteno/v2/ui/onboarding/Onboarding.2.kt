package org.ralteno.v2.ui.onboarding

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.ralteno.v2.R
import org.ralteno.v2.core.BackupProtection
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.common.ProgressDialog
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar

/**
 * The welcome screen, also used to add another account when [adding] is true.
 * Shows the splash illustration and the two buttons, plus the dialogs for the
 * alternative logins, the backup import, progress and errors.
 */
@Composable
fun WelcomeScreen(adding: Boolean = false) {
    val nav = LocalNav.current
    val context = LocalContext.current
    // Coroutines launched from this scope, including the import, are cancelled when WelcomeScreen
    // leaves the composition.
    val scope = rememberCoroutineScope()

    // Whether the "alternative logins" dialog is shown.
    var haveProfile by remember { mutableStateOf(false) }
    // The picked backup and its protection, until the import dialog is confirmed
    // or cancelled.
    var backup by remember { mutableStateOf<Pair<String, BackupProtection>?>(null) }
    // Set through the callback handed to confirmBackupImport while the import runs.
    var working by remember { mutableStateOf(false) }
    // Filled by both the picker result and the import. Only the error dialog's OK or dismiss
    // clears it.
    var error by remember { mutableStateOf<String?>(null) }

    // Document picker for the account-bundle import; the result resolves to
    // backup state via [onDocumentPicked].
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> onDocumentPicked(scope, context, { backup = it }, { error = it }, uri) }

    // Children stack in order, so the toolbar and buttons draw over the splash image.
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
            val goBackDescription = stringResource(R.string.add_account)
            RalteNoToolbar(goBackDescription, onBack = { nav.pop() }, containerColor = Color.Transparent)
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
                // Locale.ROOT keeps the uppercasing the same in every device locale, avoiding
                // locale-specific case rules.
                Text(
                    stringResource(R.string.onboarding_create_instant_account)
                        .uppercase(Locale.ROOT),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(16.dp))
            // Secondary button is outlined instead of filled. Clip and border share the 8dp shape
            // so the stroke follows the rounded edge.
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
        val alternativeLoginsTitle = stringResource(R.string.onboarding_alternative_logins)
        val cancelLabel = stringResource(R.string.cancel)
        RalteNoDialog(
            onDismissRequest = { haveProfile = false },
            title = alternativeLoginsTitle,
            dismiss = cancelLabel to { haveProfile = false },
            content = { welcomeDialogContent(nav, picker, { haveProfile = it }) },
        )
    }

    // Import dialog for a picked backup; confirming starts the import.
    backup?.let { (name, protection) ->
        val passwordField = remember { mutableStateOf("") }
        val dialogTitle = stringResource(R.string.import_backup_title)
        val cancelLabel = stringResource(R.string.cancel)
        val okLabel = stringResource(R.string.ok)
        // Keyed on protection, scope and name only. passwordField needs no key because it is
        // remembered inside this block, so it stays the same object while the dialog is up and
        // starts empty for each newly picked backup.
        val confirm = remember(protection, scope, name) {
            { confirmBackupImport(protection, scope, passwordField, { backup = it }, { working = it }, name, { error = it }) }
        }
        // Back press, outside tap and cancel all set backup to null. This drops the picked file
        // along with any typed password.
        RalteNoDialog(
            onDismissRequest = { backup = null },
            title = dialogTitle,
            confirm = okLabel to confirm,
            dismiss = cancelLabel to { backup = null },
            dismissOnBackPress = true,
            content = { backupDialogContent(protection, passwordField) },
        )
    }

    // Shown for as long as working is true. Nothing on this screen hides it except the import
    // callback.
    if (working) {
        ProgressDialog(stringResource(R.string.one_moment))
    }
    // Independent of the other dialog states, so an error can show while the import dialog is
    // still open.
    error?.let {
        val errorTitle = stringResource(R.string.error)
        val okLabel = stringResource(R.string.ok)
        RalteNoDialog(
            onDismissRequest = { error = null },
            title = errorTitle,
            message = it,
            confirm = okLabel to { error = null },
        )
    }
}
