/*
 * Saves a media item to the gallery through FileActions, then shows a toast saying whether it
 * worked.
 */
package org.ralteno.v2.ui.media

import android.content.Context

import org.ralteno.v2.R
import org.ralteno.v2.ui.common.toast

internal suspend fun saveMediaToGallery(context: Context, item: MediaItem) {
    val done = FileActions.saveToGallery(context, item.path, item.mime)
    toast(context, context.getString(if (done) R.string.saved else R.string.error))
}
