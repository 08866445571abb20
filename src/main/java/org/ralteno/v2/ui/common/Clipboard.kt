package org.ralteno.v2.ui.common

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle

/** Puts [text] on the clipboard; [sensitive] keeps the system from previewing it. */
fun copyToClipboard(context: Context, text: String, sensitive: Boolean = false) {
    val clip = ClipData.newPlainText(null, text)
    if (sensitive) clip.description.extras = PersistableBundle().apply {
        putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
    }
    context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(clip)
}

/** The clipboard's first item as text, or null when it is empty. */
fun Context.readClipboard(): String? =
    getSystemService(ClipboardManager::class.java)!!.primaryClip?.takeIf { it.itemCount > 0 }
        ?.getItemAt(0)?.coerceToText(this)?.toString()
