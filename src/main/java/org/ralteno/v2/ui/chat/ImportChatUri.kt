package org.ralteno.v2.ui.chat

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * An unreadable uri makes importUri throw, and the exception passes straight through, so callers
 * must handle it.
 */
suspend fun importChatUri(context: Context, uri: Uri): Pair<File, String> =
    importUri(context, uri)
