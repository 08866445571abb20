package org.ralteno.v2.ui.media

/** One media message as the grid and the viewer show it; [time] is in epoch milliseconds. */
data class MediaItem(val id: Int, val path: String, val mime: String, val sender: String, val time: Long)

fun isGif(mime: String): Boolean = mime == "image/gif"

fun isVideo(mime: String): Boolean = mime.startsWith("video/")
