package uniffi.ralteno_core

/**
 * Delivery state of one message to one recipient.
 */
data class Delivery (
    var `contactId`: kotlin.UInt, 
    var `name`: kotlin.String, 
    var `state`: MessageState, 
    var `error`: kotlin.String?
) {
    companion object
}
