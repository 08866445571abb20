/*
 * Draws the app's dialogs as rounded cards in theme colors inside Compose's Dialog window. The
 * alert dialog stacks an optional title, message, custom content and a button row, drawing each
 * part only when it is given. Its buttons never close it: the caller keeps its own open state and
 * must reset it in each action and in onDismiss, which the window calls on back press (unless
 * turned off) or on a tap outside. The progress dialog shows a spinner and text and can be made
 * impossible to close.
 */
package org.ralteno.v2.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/**
 * The app's alert dialog: [title], [message], then [content] (full width, no padding), then a
 * button row with [neutral] at the start and [negative], [confirm] at the end. A button runs only
 * its own action; closing the dialog is up to the caller.
 */
@Composable
fun RalteNoDialog(
    onDismiss: () -> Unit,
    title: String? = null,
    message: String? = null,
    confirm: Pair<String, () -> Unit>? = null,
    negative: Pair<String, () -> Unit>? = null,
    neutral: Pair<String, () -> Unit>? = null,
    confirmColor: Color? = null,
    selectable: Boolean = false,
    dismissOnBackPress: Boolean = true,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val c = LocalRalteNoColors.current
    // Back-press dismissal can be turned off per dialog; a tap outside keeps the window's default.
    Dialog(onDismiss, DialogProperties(dismissOnBackPress = dismissOnBackPress)) {
        // Only the top is padded here; the title, message and buttons pad their own sides, so
        // content can span the full width.
        Column(Modifier.fillMaxWidth().background(c.dialog, RoundedCornerShape(12.dp)).padding(top = 20.dp)) {
            title?.let {
                Text(it, Modifier.padding(horizontal = 24.dp).padding(bottom = 12.dp),
                    color = c.text, fontSize = 20.sp, fontWeight = FontWeight.Medium)
            }
            message?.let {
                // Wrapped in a lambda so the same text can go inside a SelectionContainer when
                // selectable is set, letting the user copy it.
                val body = @Composable {
                    Text(it, Modifier.padding(horizontal = 24.dp).padding(bottom = 16.dp),
                        color = c.dialogText, fontSize = 16.sp)
                }
                if (selectable) SelectionContainer { body() } else body()
            }
            content?.invoke(this)
            // The weighted spacer pushes negative and confirm to the end, with confirm rightmost;
            // the row is drawn with its padding even when no button is given.
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
                neutral?.let { DialogButton(it.first, c.dialogAccent, it.second) }
                Spacer(Modifier.weight(1f))
                negative?.let { DialogButton(it.first, c.dialogAccent, it.second) }
                // confirmColor overrides only the confirm label, as the chat list does with
                // FailedRed for deleting.
                confirm?.let { DialogButton(it.first, confirmColor ?: c.dialogAccent, it.second) }
            }
        }
    }
}

/** A flat dialog button. */
@Composable
fun DialogButton(label: String, color: Color, onClick: () -> Unit) {
    TextButton(onClick) { Text(label, color = color, fontSize = 15.sp, fontWeight = FontWeight.Medium) }
}

/** A spinner with [message]; without [onDismiss] neither back nor a tap outside closes it. */
@Composable
fun ProgressDialog(message: String, onDismiss: (() -> Unit)? = null) {
    val c = LocalRalteNoColors.current
    // Without onDismiss a no-op is passed and both dismiss flags are false, so only the caller
    // removing it from composition closes the dialog.
    Dialog(
        onDismiss ?: {},
        DialogProperties(dismissOnBackPress = onDismiss != null, dismissOnClickOutside = onDismiss != null),
    ) {
        Row(
            Modifier.fillMaxWidth().background(c.dialog, RoundedCornerShape(12.dp)).padding(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(color = c.dialogAccent)
            Spacer(Modifier.width(20.dp))
            Text(message, color = c.text, fontSize = 16.sp)
        }
    }
}
