/*
 * Publishes up to four of an account's chats as dynamic share-target shortcuts, and maps their ids
 * back to account and chat numbers. update builds a key from each chosen chat's id, name and
 * avatar path, and it skips publishing when that key equals the last one. A failed publish or a
 * clear empties the key, so the next call publishes again. Each shortcut opens MainActivity with a
 * chat URI and the Notifier extras.
 */
package org.ralteno.v2.notify

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import org.ralteno.v2.Logx
import org.ralteno.v2.MainActivity
import org.ralteno.v2.core.ChatSummary
import org.ralteno.v2.ui.common.avatarColor

object Shortcuts {
    private const val CATEGORY = "org.ralteno.v2.category.SHARE_TARGET"
    // Key of the last published set, used to skip redundant updates.
    private var last: List<String> = emptyList()

    fun id(account: Int, chat: Int): String = "chat_${account}_$chat"
    /**
     * Accepts only ids of the form chat_<int>_<int>, so "chat_2_15" gives (2, 15), while a
     * missing, extra or non-numeric part gives null.
     */
    fun parse(id: String?): Pair<Int, Int>? {
        val parts = id?.split("_") ?: return null
        if (parts.size != 3 || parts[0] != "chat") return null
        return (parts[1].toIntOrNull() ?: return null) to (parts[2].toIntOrNull() ?: return null)
    }

    /**
     * Renders a 192-pixel square. It uses the decoded avatar scaled to fill it, or, when there is
     * no path or decoding fails, the name's color with its first character in white.
     */
    private fun icon(chat: ChatSummary): IconCompat {
        val size = 192
        val src = chat.avatarPath?.let { BitmapFactory.decodeFile(it) }
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        if (src != null) {
            canvas.drawBitmap(Bitmap.createScaledBitmap(src, size, size, true), 0f, 0f, null)
        } else {
            canvas.drawColor(avatarColor(chat.name).toArgb())
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = size * 0.4f
                textAlign = Paint.Align.CENTER
            }
            val ch = chat.name.trim().firstOrNull()?.toString()?.uppercase() ?: "#"
            // The baseline is shifted by half of descent plus ascent (ascent is negative) to
            // center the glyph vertically; a blank name shows "#".
            canvas.drawText(ch, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        }
        return IconCompat.createWithAdaptiveBitmap(bmp)
    }

    /** Publishes the first four regular chats as dynamic share-target shortcuts. */
    fun update(context: Context, account: Int, chats: List<ChatSummary>) {
        // Request, device and archived chats are dropped before taking four, so the input order
        // decides which chats appear.
        val top = chats
            .filter { !it.isRequest && !it.isDevice && !it.archived }
            .take(4)
        // A change in any chosen chat's name or avatar path changes the key, so labels and icons
        // get rebuilt.
        val key = top.map { id(account, it.id) + it.name + it.avatarPath }
        if (key == last) return
        last = key
        val shortcuts = top.map { c ->
            ShortcutInfoCompat.Builder(context, id(account, c.id))
                .setShortLabel(c.name.ifBlank { "#" })
                .setLongLived(true)
                .setIcon(icon(c))
                .setCategories(setOf(CATEGORY))
                .setPerson(Person.Builder().setName(c.name).build())
                .setIntent(
                    Intent(context, MainActivity::class.java)
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse("ralteno://chat/$account/${c.id}"))
                        .putExtra(Notifier.EXTRA_ACCOUNT, account)
                        .putExtra(Notifier.EXTRA_CHAT, c.id)
                )
                .build()
        }
        runCatching { ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts) }
            .onSuccess { Logx.d("shortcuts updated ${shortcuts.size}") }
            // Reset so a retry with the same chat list publishes again.
            .onFailure { last = emptyList(); Logx.w("shortcuts update failed", it) }
    }

    /**
     * Emptying last makes the next update publish even an unchanged list.
     */
    fun clear(context: Context) {
        last = emptyList()
        ShortcutManagerCompat.removeAllDynamicShortcuts(context)
    }
}
