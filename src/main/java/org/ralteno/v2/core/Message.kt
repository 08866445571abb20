/*
 * Immutable message record in which the optional per-kind fields default to null, zero or empty,
 * and whose derived flags are recomputed on every read from kind, sender and state.
 */
package org.ralteno.v2.core

data class Message(
    val id: Int,
    val chatId: Int,
    val fromContact: Int?,
    val senderName: String,
    val text: String,
    val time: Long,
    val state: MessageState,
    val error: String?,
    val replyTo: Int?,
    val kind: MessageKind,
    val file: String? = null,
    val fileName: String? = null,
    val mime: String? = null,
    val size: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val durationMs: Long = 0,
    val vcard: Vcard? = null,
    val reactions: List<Reaction> = emptyList(),
    val forwarded: Boolean = false,
    val saved: Boolean = false,
    val originalId: Int? = null,
    val expiresAt: Long? = null,
    val system: SystemMsg? = null,
    val download: DownloadState? = null,
    val packet: Packet? = null,
) {
    /**
     * Only Image, Gif and Video count as media, so Sticker, Voice and Audio give false.
     */
    val isMedia: Boolean get() = kind == MessageKind.Image || kind == MessageKind.Gif || kind == MessageKind.Video

    /**
     * True only when no sender contact is set, the kind is not System, and the state is neither
     * Incoming nor Seen; for example, fromContact 5 gives false whatever the state.
     */
    val outgoing: Boolean get() =
        fromContact == null && kind != MessageKind.System &&
            state != MessageState.Incoming && state != MessageState.Seen

    /** Seconds of a timer-change system message, or null for any other message. */
    val timerChanged: Int? get() = (system as? SystemMsg.TimerChanged)?.seconds
}
