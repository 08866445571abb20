/*
 * Carries one message notification's data; every field is a var, and only reaction may be null.
 */
package uniffi.ralteno_core

data class Notification(
    var `accountId`: UInt,
    var `chatId`: UInt,
    var `msgId`: UInt,
    var `chatName`: String,
    var `senderName`: String,
    var `isGroup`: Boolean,
    var `kind`: MessageKind,
    var `text`: String,
    var `reaction`: String?,
    var `muted`: Boolean,
    var `mention`: Boolean
) {
    /**
     * The empty companion lets other code declare extension functions on Notification.Companion.
     */
    companion object;
}
