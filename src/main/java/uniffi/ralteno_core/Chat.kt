/*
 * Holds one chat's properties in a data class whose equality, hashing and copy() use all seventeen
 * constructor properties.
 */
package uniffi.ralteno_core

/**
 * Only avatarPath, contactId and mutedUntil accept null, and none of the properties has a default.
 */
data class Chat(
    var id: kotlin.UInt,
    var name: kotlin.String,
    var avatarPath: kotlin.String?,
    var isGroup: kotlin.Boolean,
    var contactId: kotlin.UInt?,
    var verified: kotlin.Boolean,
    var isSelf: kotlin.Boolean,
    var isDevice: kotlin.Boolean,
    var isRequest: kotlin.Boolean,
    var canSend: kotlin.Boolean,
    var archived: kotlin.Boolean,
    var pinned: kotlin.Boolean,
    var muted: kotlin.Boolean,
    var mutedUntil: kotlin.Long?,
    var ephemeralSeconds: kotlin.UInt,
    var blocked: kotlin.Boolean,
    var memberCount: kotlin.UInt
) {
    /**
     * The empty companion gives extension functions a Chat.Companion receiver, so they can be
     * called on the class name.
     */
    companion object
}
