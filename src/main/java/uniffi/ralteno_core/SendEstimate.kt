package uniffi.ralteno_core

/**
 * Amounts as decimal strings; error is set when the send would fail.
 */
data class SendEstimate (
    var `amount`: kotlin.String, 
    var `fee`: kotlin.String, 
    var `feeSymbol`: kotlin.String, 
    var `balance`: kotlin.String, 
    var `max`: kotlin.String, 
    var `error`: kotlin.String?
) {
    companion object
}
