/*
 * Exports file messages one by one and then shows a single toast: saved if none failed (an empty
 * list included), error otherwise.
 */
package org.ralteno.v2.ui.chat

import android.content.Context
import java.io.File
import org.ralteno.v2.R
import org.ralteno.v2.core.Message
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.media.FileActions

suspend fun exportFiles(files: List<Message>, context: Context) {
    var ok = true
    for (msg in files) {
        val source = msg.file!!
        val name = msg.fileName ?: File(source).name
        val type = msg.mime ?: "application/octet-stream"
        if (!FileActions.export(context, source, name, type)) {
            ok = false
            // The first failure stops the loop, so the remaining files are skipped.
            break
        }
    }
    toast(context, context.getString(if (ok) R.string.saved else R.string.error))
}
