/*
 * Keeps UI and notification settings in a private SharedPreferences file named "ui". Global
 * settings are exposed as properties, and per-chat and per-account settings as getter/setter pairs
 * keyed by ids. init must run before any read or write. Every write goes through put, which saves
 * the edit and then bumps changes so observers can re-read.
 */
package org.ralteno.v2

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

/** UI-level settings persisted in SharedPreferences. */
object Prefs {
    /**
     * Set only by init; any access before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * A change counter whose value carries no meaning; each write raises it by one, so collectors
     * are notified.
     */
    val changes = MutableStateFlow(0)

    fun init(context: Context) {
        prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so
     * getters already see the new value when changes is incremented.
     */
    private fun put(block: SharedPreferences.Editor.() -> Unit) {
        prefs.edit().apply(block).apply()
        changes.value++
    }

    var enterSends: Boolean
        get() = prefs.getBoolean("enter_sends", false)
        set(v) = put { putBoolean("enter_sends", v) }

    /** Notification sound URI string; null when unset. */
    var sound: String?
        get() = prefs.getString("sound", null)
        set(v) = put { putString("sound", v) }
    var vibrate: Boolean
        get() = prefs.getBoolean("vibrate", true)
        set(v) = put { putBoolean("vibrate", v) }

    var led: Int
        get() = prefs.getInt("led", 0)
        set(v) = put { putInt("led", v) }

    var show: Int
        get() = prefs.getInt("show", 0)
        set(v) = put { putInt("show", v) }

    /**
     * Defaults to 1, unlike the other Int settings, which default to 0.
     */
    var priority: Int
        get() = prefs.getInt("priority", 1)
        set(v) = put { putInt("priority", v) }
    var inChatSounds: Boolean
        get() = prefs.getBoolean("in_chat_sounds", true)
        set(v) = put { putBoolean("in_chat_sounds", v) }

    var forceBackground: Boolean
        get() = prefs.getBoolean("force_background", false)
        set(v) = put { putBoolean("force_background", v) }

    // Per-chat settings.
    /** Per-chat sound URI string; null when unset. */
    fun chatSound(account: Int, chat: Int): String? = prefs.getString("sound_${account}_$chat", null)
    /**
     * A null uri removes the key, so chatSound returns null again.
     */
    fun setChatSound(account: Int, chat: Int, uri: String?) = put {
        if (uri == null) remove("sound_${account}_$chat") else putString("sound_${account}_$chat", uri)
    }
    /**
     * Keys combine both ids, e.g. account 2, chat 15 gives "vibrate_2_15"; returns 0 when unset.
     */
    fun chatVibrate(account: Int, chat: Int): Int = prefs.getInt("vibrate_${account}_$chat", 0)
    fun setChatVibrate(account: Int, chat: Int, mode: Int) = put { putInt("vibrate_${account}_$chat", mode) }

    /** Per-account wallpaper path (null = none). */
    fun wallpaper(account: Int): String? = prefs.getString("wallpaper_$account", null)
    /**
     * A null path removes the key, so wallpaper returns null.
     */
    fun setWallpaper(account: Int, path: String?) = put {
        if (path == null) remove("wallpaper_$account") else putString("wallpaper_$account", path)
    }
}
