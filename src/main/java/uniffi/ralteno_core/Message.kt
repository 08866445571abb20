/*
 * Holds one chat message as a mutable record: ids, sender, text, time, delivery state, kind,
 * optional file and media details, reactions, and optional nested system, packet and download
 * values.
 */
package uniffi.ralteno_core

/**
 * As a data class, equals and hashCode cover all its var properties, so changing one after use as
 * a hash key breaks lookups.
 */
data class Message (
    var id: kotlin.UInt, 
    var chatId: kotlin.UInt, 
    var fromContact: kotlin.UInt?, 
    var senderName: kotlin.String, 
    var text: kotlin.String, 
    var time: kotlin.Long, 
    var state: MessageState, 
    var error: kotlin.String?, 
    var replyTo: kotlin.UInt?, 
    var kind: MessageKind, 
    var filePath: kotlin.String?, 
    var fileName: kotlin.String?, 
    var mime: kotlin.String?, 
    var size: kotlin.ULong?, 
    var width: kotlin.UInt?, 
    var height: kotlin.UInt?, 
    var durationMs: kotlin.UInt?, 
    var vcard: Vcard?, 
    var reactions: List<Reaction>, 
    var forwarded: kotlin.Boolean, 
    var saved: kotlin.Boolean, 
    var originalId: kotlin.UInt?, 
    var expiresAt: kotlin.Long?, 
    var system: SystemMessage?, 
    var packet: Packet?, 
    var download: DownloadState?
) {
    /**
     * The empty companion object lets extension functions be declared on Message.Companion.
     */
    companion object
}
