/*
 * Shows the current account's connection state, its count of unsent outgoing messages and its
 * on-device storage use. ConnectivityScreen gathers all three figures in one coreQuery block into
 * a Status value, then draws them as headed sections with the private Heading and StatusLine
 * helpers. One colour and label, taken from the connectivity value, is shared by the incoming
 * section and by the outgoing section when nothing is pending.
 */
package org.ralteno.v2.ui.settings

import android.os.Build
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Connectivity
import org.ralteno.v2.core.MessageState
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.coreQuery
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import java.io.File

/** "Connectivity" — connection state, pending outgoing messages and this device's storage use. */
@Composable
fun ConnectivityScreen() {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    // With no account the composable returns before drawing anything, so not even the toolbar
    // appears.
    val account = RalteNo.account ?: return

    val status = coreQuery(null) {
        val info = account.info()
        // A chat counts as pending only when its last message is from this device and still in the
        // Pending state; active and archived chats are both scanned.
        val pending = (account.chats(null) + account.archivedChats())
            .count { it.lastFromMe && it.lastState == MessageState.Pending }
        // Walks the account's folder recursively and adds up the lengths of regular files only,
        // since directories contribute nothing to the total.
        val bytes = File(RalteNo.dataDir(), "accounts/${info.id}")
            .walkTopDown().filter { it.isFile }.sumOf { it.length() }
        Status(account.connectivity(), info.node, pending, bytes)
    }.value

    Column(
        modifier = Modifier.fillMaxSize().background(c.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        RalteNoToolbar(stringResource(R.string.connectivity), onBack = nav::pop)

        // While the query has not produced a Status, only the toolbar is shown below.
        status ?: return@Column
        // The when is used as a value, so its branches must cover every Connectivity value; each
        // branch yields the label text and its dot colour.
        val (label, color) = when (status.connectivity) {
            Connectivity.Connected -> stringResource(R.string.connectivity_connected) to
                Color(0xFF34C759)
            Connectivity.Connecting -> stringResource(R.string.connectivity_connecting) to
                Color(0xFFFFCC00)
            Connectivity.NotConnected -> stringResource(R.string.connectivity_not_connected) to
                Color(0xFFFF3B30)
        }
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Heading(stringResource(R.string.incoming_messages))
            StatusLine(color, "${status.node}: $label")
            Spacer(Modifier.size(20.dp))

            Heading(stringResource(R.string.outgoing_messages))
            // Any pending message, for example two, overrides the connection state with a yellow
            // sending line; with zero the outgoing section repeats the incoming line.
            if (status.pending > 0) {
                StatusLine(Color(0xFFFFCC00), stringResource(R.string.sending))
            } else {
                StatusLine(color, "${status.node}: $label")
            }
            Spacer(Modifier.size(20.dp))

            // The storage heading takes the device model name as its format argument.
            Heading(stringResource(R.string.storage_on_domain, Build.MODEL))
            Text(
                Formatter.formatShortFileSize(context, status.bytes),
                color = c.text,
                fontSize = 16.sp,
            )
        }
    }
}

/**
 * Bold 18sp section title with an 8dp gap beneath it.
 */
@Composable
private fun Heading(text: String) {
    val c = LocalRalteNoColors.current
    Text(text, modifier = Modifier.padding(bottom = 8.dp), color = c.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/**
 * Draws a 12dp coloured dot, a 10dp gap, then the text, all centred vertically in one row.
 */
@Composable
private fun StatusLine(color: Color, text: String) {
    val c = LocalRalteNoColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(color, CircleShape))
        Spacer(Modifier.width(10.dp))
        Text(text, color = c.text, fontSize = 16.sp)
    }
}
