package uniffi.ralteno_core

/** A token on a chain, as offered in the wallet. */
data class Token (
    var `id`: kotlin.String, 
    var `chainId`: ULong, 
    var `chainName`: kotlin.String, 
    var `symbol`: kotlin.String, 
    /** Token contract address; null for the chain's native coin. */
    var `address`: kotlin.String?, 
    var `decimals`: UByte, 
    /** Whether red packets are offered with this token. */
    var `packets`: kotlin.Boolean
) {
    /**
     * Kept empty so extension functions can be declared on Token.Companion.
     */
    companion object
}
