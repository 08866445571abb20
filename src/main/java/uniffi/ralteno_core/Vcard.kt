package uniffi.ralteno_core

/**
 * A contact shared in a message.
 */
data class Vcard (
    var `name`: kotlin.String, 
    var `account`: kotlin.String, 
    var `address`: kotlin.String
) {
    companion object
}
