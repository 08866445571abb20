/*
 * Mutable data record of one contact; avatarPath and lastSeen may be null, but bio cannot.
 */
package uniffi.ralteno_core

data class Contact(
    var id: UInt,
    var account: String,
    var address: String,
    var name: String,
    var avatarPath: String?,
    var verified: Boolean,
    var bio: String,
    var lastSeen: Long?,
    var blocked: Boolean,
) {
    companion object
}
