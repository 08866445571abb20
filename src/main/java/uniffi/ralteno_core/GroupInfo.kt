/*
 * A group chat with its id, name, optional avatar path, member list, and membership and admin
 * flags.
 */
package uniffi.ralteno_core

data class GroupInfo (
    var `chatId`: kotlin.UInt, 
    var `name`: kotlin.String, 
    var `avatarPath`: kotlin.String?, 
    var `members`: List<GroupMember>, 
    var `isMember`: kotlin.Boolean, 
    var `isAdmin`: kotlin.Boolean
) {
    companion object
}
