package uniffi.ralteno_core

/**
 * A message a dapp asked to have signed.
 */

data class DappMessage (
    /**
     * The message as hex.
     */
    var `hex`: kotlin.String, 
    /**
     * UTF-8 spelled out when it is readable.
     */
    var `text`: kotlin.String, 
    /**
     * The message is not readable text. Present it as data.
     */
    var `blind`: kotlin.Boolean, 
    /**
     * A site the message names other than the dapp's own.
     */
    var `foreignSite`: kotlin.String?
) {
    
    /**
     * Fields are var, so equals and hashCode change when any field is reassigned.
     */
    companion object
}
