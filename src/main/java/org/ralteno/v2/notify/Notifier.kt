/*
 * Posts chat message notifications and handles the reply, mark-read and dismiss actions that come
 * back from them. post checks mute, open-chat and system-enabled state, builds the text with body,
 * gets a channel id from channel, and keeps recent messages per (account, chat) in lines. The
 * notification id and the lines key both come from that same pair, which lets cancel and handle
 * remove what post created. openChat is read by post to swap a notification for an in-chat sound.
 * handle runs its work on the IO scope and calls done on every path after that work ends.
 */
package org.ralteno.v2.notify

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.MainActivity
import org.ralteno.v2.Prefs
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.core.Notification

object Notifier {
    /**
     * SupervisorJob keeps one failed launch in handle from cancelling the scope for later actions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Created on the first play call; soundIn and soundOut hold the sample ids that load returns,
     * and stay 0 until then.
     */
    private var sounds: SoundPool? = null
    private var soundIn = 0
    private var soundOut = 0
    private const val GROUP = "chats"
    private const val ACTION_REPLY = "org.ralteno.v2.REPLY"
    private const val ACTION_READ = "org.ralteno.v2.MARK_READ"
    const val EXTRA_ACCOUNT = "account"
    const val EXTRA_CHAT = "chat"
    private const val KEY_TEXT = "text"
    /** Id of every chat notification; the tag tells the chats apart. */
    private const val NOTIF_ID = 0

    @Volatile var openChat: Pair<Int, Int>? = null

    private fun manager(context: Context) =
        context.getSystemService(NotificationManager::class.java)!!

    // Deletes every message channel (msg_*).
    fun refreshChannels(context: Context) {
        // Only channels with the msg_ prefix are deleted; channel() finds no match for its id
        // afterwards and makes a new one on the next post.
        val nm = manager(context)
        nm.notificationChannels.filter { it.id.startsWith("msg_") }
            .forEach { nm.deleteNotificationChannel(it.id) }
        Logx.d("notification channels reset")
    }

    // Android 8+: a channel's settings cannot change after it is created, so the variant of
    // settings is encoded in the channel id: changed settings → a new channel.
    private fun channel(context: Context, account: Int, chat: Int, chatName: String): String {
        val perChat = Prefs.chatSound(account, chat)
        val perVibrate = Prefs.chatVibrate(account, chat)
        val sound = perChat ?: Prefs.sound
        // 0 follows the global setting, 1 forces vibration on, and any other value forces it off.
        val vibrate = when (perVibrate) { 0 -> Prefs.vibrate; 1 -> true; else -> false }
        // A chat counts as custom when it has its own sound value or a vibration override; only
        // then does the account/chat suffix go into the key.
        val custom = perChat != null || perVibrate != 0
        // channels without the chat's own settings are shared by all chats
        val key = "${sound}|${vibrate}|${Prefs.led}|${Prefs.priority}|" +
            if (custom) "$account/$chat" else ""
        // Example: no chat overrides, global sound null, vibrate true, led 0, priority 1 gives key
        // "null|true|0|1|". Every such chat hashes to the same msg_ id and shares one channel.
        val id = "msg_" + Integer.toHexString(key.hashCode())
        val nm = manager(context)
        // An existing channel is reused unchanged, because its settings are already encoded in the
        // id.
        if (nm.getNotificationChannel(id) != null) return id
        nm.createNotificationChannelGroup(
            NotificationChannelGroup(GROUP, context.getString(R.string.pref_chats))
        )
        // Priority 0 maps to default importance; any other value maps to high.
        val importance = if (Prefs.priority == 0) NotificationManager.IMPORTANCE_DEFAULT
            else NotificationManager.IMPORTANCE_HIGH
        // a chat's own channel is named after the chat
        val name = if (custom) chatName else context.getString(R.string.def)
        val ch = NotificationChannel(id, name, importance).apply {
            group = GROUP
            enableVibration(vibrate)
            // The second value of the LedColors entry is the light colour; 0 leaves lights off.
            val led = LedColors[Prefs.led].second
            enableLights(led != 0)
            if (led != 0) lightColor = led
            // Null uses the system default notification sound, an empty string gives a null uri
            // and so a silent channel, and anything else is parsed as a sound URI.
            val uri = when {
                sound == null -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                sound.isEmpty() -> null
                else -> Uri.parse(sound)
            }
            setSound(uri, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build())
        }
        nm.createNotificationChannel(ch)
        Logx.d("channel $id created custom=$custom")
        return id
    }

    // MessagingStyle messages collected per chat
    private val lines = mutableMapOf<Pair<Int, Int>, MutableList<NotificationCompat.MessagingStyle.Message>>()

    private fun body(context: Context, n: Notification): String {
        // Kinds not listed give a null base, so the message text is shown as is.
        val base = when (n.kind) {
            MessageKind.Image -> "📷 " + context.getString(R.string.image)
            MessageKind.Gif -> context.getString(R.string.gif)
            MessageKind.Sticker -> context.getString(R.string.sticker)
            MessageKind.Video -> "🎥 " + context.getString(R.string.video)
            MessageKind.Voice -> "🎤 " + context.getString(R.string.voice_message)
            MessageKind.Audio -> "🎵 " + context.getString(R.string.audio)
            MessageKind.File -> "📎 " + context.getString(R.string.file)
            MessageKind.Vcard -> "👤 " + context.getString(R.string.contact)
            else -> null
        }
        // Example: Image with text "hi" keeps only the part before the first space of "📷 <label>"
        // and gives "📷 hi". A label with no space is kept whole.
        val text = when {
            base == null -> n.text
            n.text.isBlank() -> base
            else -> "${base.substringBefore(' ')} ${n.text}"
        }
        // For a reaction, the text is wrapped in the reaction string with the sender name and the
        // reaction.
        return if (n.reaction != null) context.getString(R.string.reaction_by_other, n.senderName, n.reaction, text) else text
    }

    fun post(context: Context, n: Notification) {
        // If the account lookup throws, mentions is taken as off, so the muted message is dropped.
        if (n.muted) {
            // mention-only: the exception is only for mentions, when that is turned on
            if (!n.mention || !runCatching { RalteNo.core.account(n.accountId).settings().mentions }.getOrDefault(false)) return
        }
        // the chat is open: no notification, only a sound
        if (openChat == (n.accountId to n.chatId)) {
            // Reactions in the open chat stay silent; other messages play the incoming sample.
            if (Prefs.inChatSounds && n.reaction == null) play(context, true)
            return
        }
        // notifications are turned off in the system settings
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Logx.d("notifications disabled in system")
            return
        }
        // The same pair keys lines, the notification id and the content PendingIntent request
        // code.
        val key = n.accountId to n.chatId
        val message = body(context, n)
        val ch = channel(context, n.accountId, n.chatId, n.chatName)
        val builder = NotificationCompat.Builder(context, ch)
            .setSmallIcon(R.drawable.icon_notification)
            .setColor(Color.BLACK)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)  // alert on every update
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(if (Prefs.priority == 2) NotificationCompat.PRIORITY_MAX
                else NotificationCompat.PRIORITY_HIGH)
            .setGroup("account_${n.accountId}")
            .setContentIntent(openIntent(context, n.accountId, n.chatId))
            .setDeleteIntent(actionIntent(context, ACTION_READ, n.accountId, n.chatId, clear = true))
        // several accounts: show the account's label
        val accounts = RalteNo.core.accounts()
        if (accounts.size > 1) accounts.firstOrNull { it.id == n.accountId }?.let {
            builder.setSubText(it.tag.ifBlank { it.name })
        }
        when (Prefs.show) {
            0 -> { // everything: MessagingStyle + reply and read actions
                // Only the collapsed content text gets the sender prefix; in the messaging style
                // each message carries its sender as a Person.
                val text = if (n.isGroup) "${n.senderName}: $message" else message
                // The list is copied under the lock, so the style is built from a snapshot while
                // other threads can still change the list.
                val all = synchronized(lines) {
                    val list = lines.getOrPut(key) { mutableListOf() }
                    list += NotificationCompat.MessagingStyle.Message(
                        message, System.currentTimeMillis(),
                        Person.Builder().setName(n.senderName).build()
                    )
                    // Only the newest 7 are kept: adding an 8th message drops the oldest.
                    while (list.size > 7) list.removeAt(0)
                    list.toList()
                }
                // Stands for the user's own side of the conversation in MessagingStyle.
                val self = Person.Builder().setName(context.getString(R.string.self)).build()
                builder.setStyle(NotificationCompat.MessagingStyle(self).also { style ->
                    style.setGroupConversation(n.isGroup)
                    if (n.isGroup) style.setConversationTitle(n.chatName)
                    all.forEach { style.addMessage(it) }
                })
                    .setContentTitle(n.chatName)
                    .setContentText(text)
                    // tie to the chat's shortcut
                    .setShortcutId(Shortcuts.id(n.accountId, n.chatId))
                    .addAction(
                        NotificationCompat.Action.Builder(
                            R.drawable.ic_reply_white_24dp, context.getString(R.string.notify_reply_button),
                            actionIntent(context, ACTION_REPLY, n.accountId, n.chatId),
                        ).addRemoteInput(
                            RemoteInput.Builder(KEY_TEXT)
                                .setLabel(context.getString(R.string.notify_reply_button))
                                .build()
                        ).setAllowGeneratedReplies(true).build()
                    )
                    .addAction(0, context.getString(R.string.mark_as_read_short),
                        actionIntent(context, ACTION_READ, n.accountId, n.chatId))
            }
            // Modes 1 and 2 store nothing in lines and add no reply or read actions.
            1 -> { // no name: the chat stands in for the sender here
                builder.setContentTitle(n.chatName)
                    .setContentText(context.getString(R.string.notify_new_message))
            }
            else -> { // only the fact of a new message
                builder.setContentTitle(context.getString(R.string.notify_new_message))
            }
        }
        // The chat's shortcut id is the tag, unique per account and chat, so each new message for
        // that chat replaces the same notification.
        manager(context).notify(Shortcuts.id(n.accountId, n.chatId), NOTIF_ID, builder.build())
        Logx.d("notified acc=${n.accountId} chat=${n.chatId} msg=${n.msgId}")
    }

    fun cancel(context: Context, account: Int, chat: Int) {
        synchronized(lines) { lines.remove(account to chat) }
        manager(context).cancel(Shortcuts.id(account, chat), NOTIF_ID)
    }

    // Sounds of the open chat through SoundPool; loaded on the first call.
    fun play(context: Context, incoming: Boolean) {
        // The first call builds the pool with two streams and loads both samples; later calls
        // reuse sounds and play at once.
        val p = sounds ?: SoundPool.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .build())
            .setMaxStreams(2).build().also {
                sounds = it
                // Samples load asynchronously, so this first call's sound plays once it is loaded.
                it.setOnLoadCompleteListener { pool, id, status ->
                    if (status == 0 && id == (if (incoming) soundIn else soundOut)) pool.play(id, 0.6f, 0.6f, 1, 0, 1f)
                }
                soundIn = it.load(context, R.raw.sound_in, 1)
                soundOut = it.load(context, R.raw.sound_out, 1)
                return
            }
        // Plays at 0.6 volume on both sides, priority 1, no loop, normal rate.
        p.play(if (incoming) soundIn else soundOut, 0.6f, 0.6f, 1, 0, 1f)
    }

    fun openIntent(context: Context, account: Int, chat: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .setAction("org.ralteno.v2.OPEN_CHAT")
            // the data URI tells PendingIntents of different chats apart
            .setData(Uri.parse("ralteno://chat/$account/$chat"))
            .putExtra(EXTRA_ACCOUNT, account)
            .putExtra(EXTRA_CHAT, chat)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code is the pair hash; FLAG_UPDATE_CURRENT replaces the extras of a matching
        // intent that already exists.
        return PendingIntent.getActivity(
            context, (account to chat).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * All action intents use request code 0. They stay distinct through the action and the data
     * URI, and the clear query part separates the dismiss intent from mark-read for the same chat.
     */
    private fun actionIntent(context: Context, action: String, account: Int, chat: Int, clear: Boolean = false) =
        PendingIntent.getBroadcast(
            context, 0,
            Intent(context, NotifyReceiver::class.java)
                .setAction(action)
                .setData(Uri.parse("ralteno://chat/$account/$chat?clear=$clear"))
                .putExtra(EXTRA_ACCOUNT, account)
                .putExtra(EXTRA_CHAT, chat)
                .putExtra("clear", clear),
            // A PendingIntent for RemoteInput must be mutable on Android 12+,
            // or the typed text does not arrive; the rest are FLAG_IMMUTABLE
            (if (action == ACTION_REPLY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE) or
                PendingIntent.FLAG_UPDATE_CURRENT,
        )

    // handling of notification actions: reply, mark read, dismiss
    internal fun handle(context: Context, intent: Intent, done: () -> Unit) {
        // Missing extras fall back to -1.
        val account = intent.getIntExtra(EXTRA_ACCOUNT, -1)
        val chat = intent.getIntExtra(EXTRA_CHAT, -1)
        // Only the delete intent sets clear, so dismissing the notification neither marks the chat
        // read nor sends anything.
        if (intent.getBooleanExtra("clear", false)) {
            // notification dismissed: only forget the collected messages
            synchronized(lines) { lines.remove(account to chat) }
            done()
            return
        }
        // Null when the intent carries no remote input, for example for mark-read.
        val input = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_TEXT)?.toString()
        scope.launch {
            try {
                val acc = RalteNo.core.account(account)
                // A reply is sent only when its text is not blank; after that it is flushed with
                // sendPending, and both reply and read then mark the chat read.
                if (intent.action == ACTION_REPLY && !input.isNullOrBlank()) {
                    acc.sendText(chat, input, null)
                    acc.sendPending()
                    Logx.i("notification reply sent acc=$account chat=$chat")
                }
                acc.markRead(chat)
                Logx.i("notification mark read acc=$account chat=$chat")
            } catch (t: Throwable) {
                Logx.w("notification action failed", t)
            }
            // Clears the stored messages and the notification, then signals completion through
            // done.
            cancel(context, account, chat)
            done()
        }
    }
}

/**
 * Hex literals above 0x7fffffff are Long, so toInt() keeps the ARGB bits; none is 0.
 */
val LedColors = listOf(
    R.string.purple to 0xffaa00ff.toInt(),
    R.string.green to 0xff00ff00.toInt(),
    R.string.red to 0xffff0000.toInt(),
    R.string.blue to 0xff0000ff.toInt(),
    R.string.orange to 0xffff9800.toInt(),
    R.string.cyan to 0xff00ffff.toInt(),
    R.string.magenta to 0xffff00ff.toInt(),
    R.string.white to 0xffffffff.toInt(),
    R.string.none to 0,
)
