package org.ralteno.v2.ui.chat

import android.net.Uri

/** A picked media item awaiting confirmation before it is sent. */
internal data class SendPreview(val uri: Uri, val isVideo: Boolean)
