package uniffi.ralteno_core

/**
 * Who reacted with which emoji; contactId is null for the account itself.
 */
data class ReactionBy (
    var `contactId`: kotlin.UInt?, 
    var `name`: kotlin.String, 
    var `emoji`: kotlin.String
) {
    companion object
}
