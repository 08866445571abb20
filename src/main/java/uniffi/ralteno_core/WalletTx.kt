package uniffi.ralteno_core

/**
 * A record of a sent transaction.
 */
data class WalletTx (
    /**
     * Network the transaction was broadcast on.
     */
    var `chainId`: kotlin.ULong, 
    /**
     * Asset identifier.
     */
    var `tokenId`: kotlin.String, 
    /**
     * Recipient address.
     */
    var `to`: kotlin.String, 
    /**
     * Send amount as a string.
     */
    var `amount`: kotlin.String, 
    /**
     * Transaction hash.
     */
    var `txHash`: kotlin.String, 
    /**
     * Timestamp when the transaction was recorded.
     */
    var `createdAt`: kotlin.Long, 
    /**
     * `true` if this send originated from a dapp session.
     */
    var `dapp`: kotlin.Boolean
) {
    
    /**
     * Empty companion object; it gives extension functions a place to attach as WalletTx.Companion
     * members.
     */
    companion object
}
