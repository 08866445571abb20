/*
 * Reads this process's logcat once on a background thread when the screen enters composition and
 * shows the lines in a selectable, scrolling list. The log state stays null while loading, so the
 * copy and save menu actions do nothing until the read finishes. Both actions join the lines with
 * newlines. Saving opens the system create-document picker, and the write runs on the IO
 * dispatcher after the user picks a file.
 */
package org.ralteno.v2.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.common.MenuItem
import org.ralteno.v2.ui.common.OverflowMenu
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.copyToClipboard
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.theme.RalteNoColors

/**
 * runCatching turns any exception from starting or reading logcat into a logged warning and an
 * empty list.
 */
private fun readLog(): List<String> = runCatching {
    // With -d, logcat dumps its buffer and exits, so readLines reaches the end of the stream
    // instead of blocking. redirectErrorStream makes logcat's own error text come back as ordinary
    // lines.
    val pid = android.os.Process.myPid()
    // Only this process's logcat output, last 3000 lines.
    val process = ProcessBuilder("logcat", "-d", "-v", "time", "--pid=$pid")
        .redirectErrorStream(true)
        .start()
    process.inputStream.bufferedReader().readLines().takeLast(3000)
}.getOrElse { e ->
    Logx.w("read log failed", e)
    emptyList()
}

/**
 * In-app log viewer showing this process's logcat output.
 *
 * Never fatal — a read error yields an empty log, a failed save an error toast.
 */
@Composable
fun LogScreen() {
    val nav = LocalNav.current
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // produceState has no keys, so the read runs once per entry into composition. The null initial
    // value tells loading apart from an empty result, and withContext keeps the blocking read off
    // the main thread.
    val logLines by produceState(initialValue = null as List<String>?) {
        value = withContext(Dispatchers.IO) { readLog() }
    }

    val saveLog =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri: Uri? ->
            val text = logLines?.joinToString("\n") ?: return@rememberLauncherForActivityResult
            // The URI is null when the user cancels the picker.
            if (uri != null) scope.launch(Dispatchers.IO) {
                // A null stream from the resolver skips the write silently; text is written as
                // UTF-8. A document that cannot be opened or written shows the error toast.
                try {
                    context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
                } catch (e: IOException) {
                    Logx.w("save log failed", e)
                    toast(context, context.getString(R.string.error))
                }
            }
        }

    Column(Modifier.fillMaxSize().background(c.background)) {
        RalteNoToolbar(
            title = stringResource(R.string.pref_log_header),
            onBack = { nav.pop() },
            trailing = {
                OverflowMenu(
                    items =
                        listOf(
                            MenuItem(
                                stringResource(R.string.menu_copy_to_clipboard),
                                onClick = {
                                    logLines?.let { copyToClipboard(context, it.joinToString("\n")) }
                                },
                            ),
                            MenuItem(
                                stringResource(R.string.menu_save_log),
                                onClick = { saveLog.launch("ralteno-log.txt") },
                            ),
                        ),
                )
            },
        )

        SelectionContainer {
            LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                // orEmpty shows an empty list both while loading and after a failed read.
                val lines = logLines.orEmpty()
                items(lines) { line -> LogLine(line, c) }
            }
        }
    }
}

/** One log line, small and monospaced. */
@Composable
private fun LogLine(line: String, c: RalteNoColors) {
    Text(line, color = c.text, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
}
