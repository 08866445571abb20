/*
 * Builds the notification settings screen and the chat wallpaper screens in Compose. Notification
 * rows read from Prefs and the account's settings. Any change that affects notification channels
 * goes through updateChannels, so Notifier rebuilds the channels after the value is written. Rows
 * that show Prefs values are wrapped in remember keyed on the Prefs.changes revision, so they
 * re-read when preferences change. Option dialogs are chosen by a string key held in state and
 * drawn after the main column. The wallpaper screen keeps a pending path in state and commits it
 * to Prefs only when the check icon is tapped; ChatWallpaper shows the stored file or the theme
 * default.
 */
package org.ralteno.v2.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.io.File
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.Prefs
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.notify.KeepAliveService
import org.ralteno.v2.notify.Notifier
import org.ralteno.v2.notify.LedColors
import org.ralteno.v2.ui.common.ToolbarIcon
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/** System ringtone picker; the callback gets null for the default sound, "" for silent, else the picked URI. */
@Composable
fun rememberSoundPicker(onPick: (String?) -> Unit): (current: String?) -> Unit {
    // Any result other than RESULT_OK, such as a cancelled picker, skips onPick, so the stored
    // sound stays as it was.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                val uri = it.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                val def = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                onPick(
                    when (uri) {
                        // The picker returns no URI when the user picks Silent, so that choice
                        // becomes "".
                        null -> ""
                        // Both the resolved default sound URI and the generic settings alias count
                        // as "default" and map to null. The stored value then follows the system
                        // default rather than a fixed file.
                        def, Settings.System.DEFAULT_NOTIFICATION_URI -> null
                        else -> uri.toString()
                    },
                )
            }
        }
    // Keyed on the launcher, so callers get the same lambda across recompositions while the
    // launcher is unchanged.
    return remember(launcher) {
        { current ->
            val existing =
                when (current) {
                    // This reverses the result mapping so the picker highlights the current
                    // choice: null marks the default entry, and a null existing URI marks Silent.
                    null -> Settings.System.DEFAULT_NOTIFICATION_URI
                    "" -> null
                    else -> Uri.parse(current)
                }
            launcher.launch(
                Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing),
            )
        }
    }
}

/**
 * Turns a stored sound value into a label. Null gives the system default sound's title, or
 * R.string.def if no ringtone resolves. "" gives the silent label. Any other value gives its
 * ringtone title, or the raw string if no ringtone resolves.
 */
fun soundLabel(
    context: android.content.Context,
    value: String?,
): String =
    when (value) {
        null -> RingtoneManager.getRingtone(context, Settings.System.DEFAULT_NOTIFICATION_URI)
            ?.getTitle(context) ?: context.getString(R.string.def)
        "" -> context.getString(R.string.pref_silent)
        else ->
            RingtoneManager.getRingtone(context, Uri.parse(value))?.getTitle(context) ?: value
    }

/** Applies a notification preference change, then refreshes the notification channels. */
private fun updateChannels(
    context: android.content.Context,
    block: () -> Unit,
) {
    // The preference must be written before the refresh, so the rebuilt channels pick up the new
    // value.
    block()
    Notifier.refreshChannels(context)
}

/** Notification settings screen. */
@Composable
fun NotificationSettingsScreen() {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    // Without an active account, the screen returns and draws nothing.
    val account = RalteNo.account ?: return
    val info by coreQuery(account.info()) { account.info() }
    // Holds a local copy of the account settings, taken once. The mention toggle edits this copy
    // and then pushes the whole object back to the account.
    val settings = remember { mutableStateOf(account.settings()) }
    // Used only as a remember key, so values read from Prefs are re-read whenever the revision
    // changes.
    val revision by Prefs.changes.collectAsState()
    val dialog = remember { mutableStateOf<String?>(null) }

    // Battery-optimization status is re-read on every resume.
    val resumed = remember { mutableIntStateOf(0) }
    // Each resume bumps this counter, which re-keys the remember below. The battery status is then
    // read again after the user comes back from the system settings screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumed.intValue++ }
    val ignoringBattery =
        remember(resumed.intValue) {
            // The !! assumes the PowerManager system service is always available.
            context.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(context.packageName)
        }

    val pickSound =
        rememberSoundPicker { sound ->
            Logx.i("notification sound set custom=${sound != null}")
            // The sound goes through updateChannels because it is part of the channel setup.
            updateChannels(context) { Prefs.sound = sound }
        }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.background),
    ) {
        RalteNoToolbar(title = stringResource(R.string.pref_notifications), onBack = { nav.pop() })
        // While the account is muted, the rows that depend on notifications are disabled. In-chat
        // sounds and the instant-delivery rows do not take this flag.
        val enabled = !info.muted
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // The switch shows the inverse of muted, so switching it on calls
            // setAccountMuted(false).
            SwitchRow(
                title = stringResource(R.string.pref_notifications),
                checked = enabled,
                onCheckedChange = {
                    Logx.i("account notifications enabled=$it")
                    account.setAccountMuted(!it)
                },
            )
            // The copy is replaced before setSettings, so the switch redraws from the new state.
            SwitchRow(
                title = stringResource(R.string.pref_mention_notifications),
                summary = stringResource(R.string.pref_mention_notifications_explain),
                checked = settings.value.mentions,
                onCheckedChange = {
                    settings.value = settings.value.copy(mentions = it)
                    account.setSettings(settings.value)
                },
                enabled = enabled,
            )
            // The label is recomputed only when the revision changes, not on every recomposition.
            PrefRow(
                title = stringResource(R.string.pref_sound),
                summary = remember(revision) { soundLabel(context, Prefs.sound) },
                enabled = enabled,
                onClick = { pickSound(Prefs.sound) },
            )
            // Vibration goes through updateChannels because it is part of the channel setup.
            SwitchRow(
                title = stringResource(R.string.pref_vibrate),
                checked = remember(revision) { Prefs.vibrate },
                enabled = enabled,
                onCheckedChange = { updateChannels(context) { Prefs.vibrate = it } },
            )
            // Prefs.led is used as an index, so it must stay within the bounds of LedColors.
            PrefRow(
                title = stringResource(R.string.pref_led_color),
                summary = stringResource(LedColors[Prefs.led].first),
                enabled = enabled,
                onClick = { dialog.value = "led" },
            )
            // Prefs.show indexes this three-entry list, so its valid range is 0..2. The order must
            // match the "show" dialog entries below, or the summary will name a different option
            // from the one chosen.
            PrefRow(
                title = stringResource(R.string.pref_notifications_show),
                summary =
                    stringResource(
                        listOf(
                            R.string.notify_name_and_message,
                            R.string.notify_name_only,
                            R.string.notify_no_name_or_message,
                        )[Prefs.show],
                    ),
                enabled = enabled,
                onClick = { dialog.value = "show" },
            )
            // Prefs.priority indexes this list in the same way (0 default, 1 high, 2 max), and the
            // order must match the "priority" dialog.
            PrefRow(
                title = stringResource(R.string.pref_notifications_priority),
                summary =
                    stringResource(
                        listOf(R.string.def, R.string.notify_priority_high, R.string.notify_priority_max)[
                            Prefs.priority,
                        ],
                    ),
                enabled = enabled,
                onClick = { dialog.value = "priority" },
            )
            // Written directly, without updateChannels, so no channel refresh follows this change.
            SwitchRow(
                title = stringResource(R.string.pref_in_chat_sounds),
                checked = remember(revision) { Prefs.inChatSounds },
                onCheckedChange = { Prefs.inChatSounds = it },
            )

            PrefSection(stringResource(R.string.pref_instant_delivery))
            // Toggling this switch does not store anything. It only opens a system screen, and the
            // checked state comes from the battery status re-read on resume.
            SwitchRow(
                title = stringResource(R.string.pref_background_notifications),
                summary = stringResource(R.string.pref_background_notifications_explain),
                checked = ignoringBattery,
                onCheckedChange = {
                    val intent =
                        if (it) {
                            // Turning it on asks for an exemption for this package. Turning it off
                            // opens the general battery-optimization list instead.
                            Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:${context.packageName}"),
                            )
                        } else {
                            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        }
                    runCatching { context.startActivity(intent) }
                        .onFailure { e -> Logx.w("battery settings failed", e) }
                },
            )
            // The flag is written before the service is started or stopped.
            SwitchRow(
                title = stringResource(R.string.pref_reliable_service),
                summary = stringResource(R.string.pref_reliable_service_explain),
                checked = remember(revision) { Prefs.forceBackground },
                onCheckedChange = {
                    Prefs.forceBackground = it
                    Logx.i("force background=$it")
                    if (it) KeepAliveService.start(context) else KeepAliveService.stop(context)
                },
            )
        }
    }

    // Each onSelect clears the dialog key before writing the preference, so the dialog closes
    // whatever the write does. "show" is written without updateChannels, while "led" and
    // "priority" refresh the channels.
    when (dialog.value) {
        "led" ->
            ChoiceDialog(
                title = stringResource(R.string.pref_led_color),
                entries = LedColors.map { stringResource(it.first) },
                selected = Prefs.led,
                onDismiss = { dialog.value = null },
                onSelect = {
                    dialog.value = null
                    updateChannels(context) { Prefs.led = it }
                },
            )
        "priority" ->
            ChoiceDialog(
                title = stringResource(R.string.pref_notifications_priority),
                entries =
                    listOf(R.string.def, R.string.notify_priority_high, R.string.notify_priority_max)
                        .map { stringResource(it) },
                selected = Prefs.priority,
                onDismiss = { dialog.value = null },
                onSelect = {
                    dialog.value = null
                    updateChannels(context) { Prefs.priority = it }
                },
            )
        "show" ->
            ChoiceDialog(
                title = stringResource(R.string.pref_notifications_show),
                entries =
                    listOf(R.string.notify_name_and_message, R.string.notify_name_only, R.string.notify_no_name_or_message)
                        .map { stringResource(it) },
                selected = Prefs.show,
                onDismiss = { dialog.value = null },
                onSelect = {
                    dialog.value = null
                    Prefs.show = it
                },
            )
    }
}

/** The chat background image: a user wallpaper file or the theme's default wallpaper. */
@Composable
fun WallpaperImage(
    path: String?,
    modifier: Modifier,
) {
    val c = LocalRalteNoColors.current
    // Decoding is keyed on the path. decodeFile returns null for a missing or unreadable file, and
    // that falls back to the theme wallpaper below.
    val bitmap = remember(path) { path?.let { BitmapFactory.decodeFile(it) }?.asImageBitmap() }
    if (bitmap != null) {
        Image(bitmap, null, modifier, contentScale = ContentScale.Crop)
    } else {
        Image(painterResource(c.wallpaper), null, modifier, contentScale = ContentScale.Crop)
    }
}

/**
 * Re-reads the wallpaper path when preferences change or the account switches. With no account,
 * the theme default is shown.
 */
@Composable
fun ChatWallpaper(modifier: Modifier) {
    val revision by Prefs.changes.collectAsState()
    val account by RalteNo.accountId.collectAsState()
    WallpaperImage(remember(revision, account) { account?.let(Prefs::wallpaper) }, modifier)
}

/** Chat background picker. */
@Composable
fun WallpaperScreen() {
    val nav = LocalNav.current
    val context = LocalContext.current
    // The account id is read once rather than collected, so the screen stays bound to the account
    // that was active when it opened.
    val accountId = RalteNo.accountId.value ?: return
    val scope = rememberCoroutineScope()
    // Holds the pending selection; null means the theme default. Prefs is untouched until the
    // check icon is tapped.
    val current = remember { mutableStateOf(Prefs.wallpaper(accountId)) }
    // PickVisualMedia returns null on cancel, and nothing happens then. Otherwise importWallpaper
    // runs in the screen's scope and receives the pending-state holder.
    val picker =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) scope.launch { importWallpaper(context, accountId, uri, current) }
        }
    Column(modifier = Modifier.fillMaxSize()) {
        // The close icon only pops the screen, so the pending selection is dropped and the stored
        // wallpaper stays.
        RalteNoToolbar(
            title = stringResource(R.string.pref_background),
            onBack = { nav.pop() },
            navIcon = R.drawable.ic_close_white_24dp,
            trailing = {
                ToolbarIcon(
                    R.drawable.ic_check_white_24dp,
                    onClick = {
                        // Delete the previous file when it differs from the selection (done on save).
                        Prefs.wallpaper(accountId)?.let { old ->
                            if (old != current.value) File(old).delete()
                        }
                        Prefs.setWallpaper(accountId, current.value)
                        Logx.i("wallpaper set custom=${current.value != null}")
                        nav.pop()
                    },
                )
            },
        )
        // weight(1f) lets the preview fill the height left below the toolbar.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            WallpaperImage(current.value, Modifier.fillMaxSize())
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                WallpaperButton(stringResource(R.string.pref_background_btn_default)) {
                    // Resets only the pending choice. The old file is dealt with when the
                    // selection is saved.
                    current.value = null
                }
                Spacer(Modifier.height(30.dp))
                WallpaperButton(stringResource(R.string.pref_background_btn_gallery)) {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
            }
        }
    }
}

@Composable
private fun WallpaperButton(
    text: String,
    onClick: () -> Unit,
) {
    // A fixed-width gray label that is clickable along its full area, including the vertical
    // padding.
    Text(
        text = text,
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        modifier =
            Modifier
                .width(200.dp)
                .background(Color(0xFFAAAAAA))
                .clickable(onClick = onClick)
                .padding(vertical = 11.dp),
    )
}
