package org.ralteno.v2.ui.editor

import android.content.Context
import android.net.Uri

/** Path of the file to send: the rendered image, or a copy of the video. */
suspend fun exportPath(
    isVideo: Boolean,
    context: Context,
    uri: Uri,
    controller: EditorController?,
): String = if (isVideo) {
    copyMedia(context, uri)
} else {
    controller!!.export(context)
}
