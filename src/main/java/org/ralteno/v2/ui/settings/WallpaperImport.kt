/*
 * Copies a picked image into app storage as one account's wallpaper, runs it through fitImage and
 * writes the resulting file path into path; if any step fails, path keeps its previous value.
 */
package org.ralteno.v2.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import org.ralteno.v2.Logx
import org.ralteno.v2.ui.chat.fitImage

internal suspend fun importWallpaper(context: Context, accountId: Int, uri: Uri, path: MutableState<String?>) {
    val stored = withContext(Dispatchers.IO) {
        runCatching {
            val out = File(context.filesDir, "wallpaper/${accountId}-${System.currentTimeMillis()}.jpg")
            out.parentFile?.mkdirs()
            context.contentResolver.openInputStream(uri)!!.use { input -> out.outputStream().use { output -> input.copyTo(output) } }
            val fit = fitImage(out.path, 2_000_000L, File(out.parentFile, "s-${out.name}"), 1920)
            // When fitImage returns another path, the first copy is deleted so only the returned
            // file stays.
            if (fit != out.path) out.delete()
            fit
        }.onFailure { Logx.w("wallpaper import failed", it) }.getOrNull()
    } ?: path.value
    path.value = stored
}
