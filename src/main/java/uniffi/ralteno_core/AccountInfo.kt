/*
 * Holds one account's profile and state in mutable fields, with value equality and copy from the
 * data class.
 */
package uniffi.ralteno_core

public data class AccountInfo (
    public var `id`: kotlin.UInt, 
    public var `address`: kotlin.String, 
    public var `account`: kotlin.String, 
    public var `name`: kotlin.String, 
    public var `avatarPath`: kotlin.String?, 
    public var `node`: kotlin.String, 
    public var `bio`: kotlin.String, 
    public var `muted`: kotlin.Boolean, 
    public var `tag`: kotlin.String, 
    public var `unread`: kotlin.UInt
) {
    /**
     * The empty companion object lets callers attach extension functions to AccountInfo.
     */
    public companion object
}
