/*
 * Wraps FileProvider so that openFile, query and getType each pass the URI through one path check
 * before delegating to the base class. A refused URI is logged and thrown as a
 * FileNotFoundException.
 */
package org.ralteno.v2.ui.media

import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor

import androidx.core.content.FileProvider

import java.io.FileNotFoundException

import org.ralteno.v2.Logx

/**
 * A FileProvider narrowed to the blob and outgoing paths; any other URI
 * answers as a missing file.
 */
class SharedFileProvider : FileProvider() {

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
        super.openFile(checked(uri), mode)

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor = super.query(checked(uri), projection, selection, selectionArgs, sortOrder)

    override fun getType(uri: Uri): String? = super.getType(checked(uri))

    private fun checked(uri: Uri): Uri {
        val path = uri.pathSegments
        // Any ".." segment refuses the URI, whatever its first segment is.
        val traversal = path.any { it == ".." }
        // Accepted shapes are blobs/<name> or outgoing/<name> with at least two segments, and
        // accounts/<digits>/blobs/<name> with at least four. For example, accounts/12/blobs/a
        // passes, while accounts/x1/blobs/a fails the digit test.
        val kept = !traversal && when (path.firstOrNull()) {
            "blobs" -> path.size >= 2
            "outgoing" -> path.size >= 2
            "accounts" -> path.size >= 4 && path[1].all(Char::isDigit) && path[2] == "blobs"
            else -> false
        }
        if (!kept) {
            Logx.w("shared file refused ${uri.path}")
            throw FileNotFoundException(uri.path)
        }
        return uri
    }
}
