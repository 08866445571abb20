package org.ralteno.v2.ui.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A fresh file [name] under cacheDir/outgoing (a folder the file provider serves), in a folder of
 * its own so the name stays as given.
 */
fun outgoingFile(context: Context, name: String): File =
    File(context.cacheDir, "outgoing/${System.nanoTime()}").apply { mkdirs() }.resolve(name)

/**
 * Copies [uri] into an [outgoingFile] under its display name; the copy and the uri's MIME type.
 * Throws when the uri cannot be read.
 */
suspend fun importUri(context: Context, uri: Uri): Pair<File, String> = withContext(Dispatchers.IO) {
    val cr = context.contentResolver
    val name = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
        ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    val out = outgoingFile(context, name)
    (cr.openInputStream(uri) ?: throw FileNotFoundException(uri.toString()))
        .use { input -> out.outputStream().use { input.copyTo(it) } }
    out to (cr.getType(uri) ?: "application/octet-stream")
}
