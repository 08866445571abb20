package org.ralteno.v2.ui.editor

import android.content.Context
import android.net.Uri

object ImageTransform {
    /**
     * Decodes the picked image into a render [Scene].
     */
    suspend fun loadScene(context: Context, uri: Uri): Scene {
        return Scene(decodeImage(context, uri))
    }
}
