/*
 * Provides four chat dialogs, each drawn inside RalteNoDialog and reporting the user's choice
 * through callbacks instead of acting on chat state. EphemeralDialog keeps a local radio choice
 * and reports it only on OK. MuteDialog reports at once, converting an offset to a deadline.
 * ReactionsDialog loads a message's reactions through coreQuery, and EmojiPickerDialog hosts a
 * platform emoji picker view.
 */
package org.ralteno.v2.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.emoji2.emojipicker.EmojiPickerView
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.ReactionBy
import org.ralteno.v2.ui.common.Avatar
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/**
 * Each pair is a duration in seconds and its label, with 0 meaning off; for example 3024000 is 35
 * × 86400, five weeks. The dialog matches by equality, so a current value not in this list leaves
 * every radio unselected until a row is tapped.
 */
private val EphemeralOptions = listOf(
    0 to R.string.off,
    60 to R.string.after_1_minute,
    300 to R.string.after_5_minutes,
    1800 to R.string.after_30_minutes,
    3600 to R.string.autodel_after_1_hour,
    86400 to R.string.autodel_after_1_day,
    604800 to R.string.autodel_after_1_week,
    3024000 to R.string.after_5_weeks,
)

/** "Ephemeral messages" radio picker. Emits seconds. */
@Composable
fun EphemeralDialog(current: Int, onDismiss: () -> Unit, onSet: (Int) -> Unit) {
    // Seeded from current only when first composed, since remember has no key. Only OK emits it,
    // so Cancel, Learn more and dismissal all discard the choice.
    var checked by remember { mutableIntStateOf(current) }
    val c = LocalRalteNoColors.current
    val uriHandler = LocalUriHandler.current
    RalteNoDialog(
        onDismiss = onDismiss,
        title = stringResource(R.string.ephemeral_messages),
        confirm = stringResource(R.string.ok) to { onSet(checked) },
        negative = stringResource(R.string.cancel) to onDismiss,
        neutral = stringResource(R.string.learn_more) to { uriHandler.openUri("https://help.example") },
    ) {
        Column(Modifier.padding(top = 8.dp)) {
            for ((secs, label) in EphemeralOptions) {
                val sel = secs == checked
                // The whole row takes the tap, because the RadioButton below gets a null onClick
                // and so only draws the state.
                Row(
                    Modifier.fillMaxWidth().clickable { checked = secs }
                        .padding(start = 20.dp, top = 2.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(sel, null, Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                        colors = RadioButtonDefaults.colors(selectedColor = Color(0xFF2090EA), unselectedColor = c.hint))
                    Text(stringResource(label), color = c.text, fontSize = 16.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.ephemeral_messages_hint), Modifier.padding(horizontal = 30.dp),
                color = c.hint, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Offsets are in milliseconds, and the null entry stands for no deadline.
 */
private val MuteOptions = listOf(
    3600_000L to R.string.mute_for_one_hour,
    7200_000L to R.string.mute_for_two_hours,
    86400_000L to R.string.mute_for_one_day,
    604800_000L to R.string.mute_for_seven_days,
    null to R.string.mute_forever,
)

/** Option list (not radio) that mutes immediately. Emits epoch-ms deadline (null = forever). */
@Composable
fun MuteDialog(onDismiss: () -> Unit, onMute: (Long?) -> Unit) {
    val c = LocalRalteNoColors.current
    RalteNoDialog(
        onDismiss = onDismiss,
        title = stringResource(R.string.menu_mute),
        negative = stringResource(R.string.cancel) to onDismiss,
    ) {
        Column(Modifier.padding(top = 4.dp)) {
            for ((ms, label) in MuteOptions) {
                Text(
                    stringResource(label),
                    Modifier.fillMaxWidth()
                        .clickable { onMute(ms?.let { System.currentTimeMillis() + it }) }
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    color = c.text, fontSize = 16.sp,
                )
            }
        }
    }
}

/** Who reacted — rows of [avatar] name/Self + emoji; tapping your own removes it. */
@Composable
fun ReactionsDialog(msgId: Int, onDismiss: () -> Unit, onRemoveMine: () -> Unit) {
    val c = LocalRalteNoColors.current
    // With no account, nothing is composed and no dialog appears.
    val account = RalteNo.account ?: return
    // Holds the empty list given as the start value, so no rows are drawn until the query for
    // msgId yields reactions.
    val reactions by coreQuery<List<ReactionBy>>(emptyList(), msgId) { account.messageReactions(msgId) }

    RalteNoDialog(
        onDismiss = onDismiss,
        title = stringResource(R.string.reactions),
        confirm = stringResource(R.string.ok) to onDismiss,
    ) {
        Column(Modifier.padding(top = 4.dp)) {
            reactions.forEach { r ->
                val self = r.contactId == null
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(enabled = self) { onRemoveMine(); onDismiss() }
                        .padding(horizontal = 24.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar is built from the reaction name alone, so it stays the same
                    // whether or not the name is replaced by Self.
                    Avatar(r.name, null, 36.dp)
                    Spacer(Modifier.width(14.dp))
                    // Weight 1f gives the name all leftover width, which keeps the emoji at the
                    // right edge. One line keeps each row the same height.
                    Text(if (self) stringResource(R.string.self) else r.name,
                        Modifier.weight(1f), color = c.text, fontSize = 16.sp, maxLines = 1)
                    Text(r.emoji, fontSize = 24.sp)
                }
            }
        }
    }
}

/**
 * Full system emoji picker in the dialog — androidx.emoji2.EmojiPickerView.
 */
@Composable
fun EmojiPickerDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val c = LocalRalteNoColors.current
    RalteNoDialog(
        onDismiss = onDismiss,
        negative = stringResource(R.string.cancel) to onDismiss,
    ) {
        // The factory creates the view and sets its listener, which forwards each picked emoji
        // string to onPick. Picking does not close the dialog, so that is up to the caller. The
        // fixed height gives the picker a bounded area to draw in.
        AndroidView(
            factory = { ctx -> EmojiPickerView(ctx).apply { setOnEmojiPickedListener { onPick(it.emoji) } } },
            modifier = Modifier.fillMaxWidth().height(380.dp).background(c.dialog),
        )
    }
}
