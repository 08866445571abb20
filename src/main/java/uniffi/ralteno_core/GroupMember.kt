package uniffi.ralteno_core

/**
 * contactId is null for the account itself.
 */
data class GroupMember (
    var `contactId`: kotlin.UInt?, 
    var `name`: kotlin.String, 
    var `account`: kotlin.String, 
    var `address`: kotlin.String, 
    var `avatarPath`: kotlin.String?, 
    var `admin`: kotlin.Boolean
) {
    companion object
}
