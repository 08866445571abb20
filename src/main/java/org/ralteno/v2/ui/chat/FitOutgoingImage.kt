/*
 * Passes the image to fitImage, targeting an outgoing file named image.jpg.
 */
package org.ralteno.v2.ui.chat

import android.content.Context

suspend fun fitOutgoingImage(
    path: String,
    max: Long,
    context: Context,
    side: Int
): String = fitImage(path, max, outgoingFile(context, "image.jpg"), side)
