package org.ralteno.v2.ui.editor

import android.content.Context
import android.net.Uri

/**
 * Decodes the picked image into a render [Scene].
 */
suspend fun decodeScene(context: Context, uri: Uri): Scene {
    return Scene(decodeImage(context, uri))
}
