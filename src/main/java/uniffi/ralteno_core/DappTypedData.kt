package uniffi.ralteno_core

/**
 * Typed data a dapp asks to sign, as shown to the user; chainId is the text of the domain's chain.
 */
data class DappTypedData (
    var `domainName`: kotlin.String, 
    var `verifyingContract`: kotlin.String, 
    var `chainId`: kotlin.String, 
    var `primaryType`: kotlin.String, 
    var `fields`: kotlin.String, 
    var `danger`: kotlin.Boolean, 
    var `counterparty`: kotlin.String?
) {
    companion object
}
