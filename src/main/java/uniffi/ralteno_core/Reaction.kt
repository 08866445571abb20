package uniffi.ralteno_core

/**
 * One emoji on a message with how many reacted with it, and whether this account did.
 */
data class Reaction (
    var `emoji`: kotlin.String, 
    var `count`: kotlin.UInt, 
    var `mine`: kotlin.Boolean
) {
    companion object
}
