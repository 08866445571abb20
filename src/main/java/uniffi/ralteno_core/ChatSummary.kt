/*
 * Mutable data record of one chat's list fields; every last-message field except lastTime and
 * lastFromMe may be null, and being a data class it compares by value.
 */
package uniffi.ralteno_core

data class ChatSummary(
    var id: UInt,
    var name: String,
    var avatarPath: String?,
    var isGroup: Boolean,
    var lastText: String?,
    var lastTime: Long,
    var lastState: MessageState?,
    var unread: UInt,
    var pinned: Boolean,
    var muted: Boolean,
    var draft: String?,
    var archived: Boolean,
    var isSelf: Boolean,
    var isDevice: Boolean,
    var isRequest: Boolean,
    var lastKind: MessageKind?,
    var lastFromMe: Boolean,
    var lastSeen: Long?,
    var lastSender: String?,
) {
    /**
     * The empty companion lets extension members hang off ChatSummary.Companion.
     */
    companion object
}
