package uniffi.ralteno_core

/**
 * What a dapp transaction would do, resolved into something a user can read:
 * the call, the amount, what it costs, and whether any of that is a guess.
 */

data class DappTx (
    var `chainId`: kotlin.ULong, 
    /**
     * The chain's name rather than its id.
     */
    var `chainName`: kotlin.String, 
    /**
     * The contract.
     */
    var `to`: kotlin.String, 
    /**
     * A contract answered at `to`.
     */
    var `toIsContract`: kotlin.Boolean, 
    /**
     * What is spent.
     */
    var `value`: kotlin.String, 
    var `symbol`: kotlin.String, 
    /**
     * Length of the calldata.
     */
    var `dataLen`: kotlin.UInt, 
    /**
     * First four bytes of the calldata, or none when there are none.
     */
    var `selector`: kotlin.String?, 
    /**
     * A standard the method was recognised as.
     */
    var `action`: kotlin.String?, 
    /**
     * Who the call hands it to.
     */
    var `counterparty`: kotlin.String?, 
    /**
     * Who pays it in.
     */
    var `from`: kotlin.String?, 
    var `token`: kotlin.String?, 
    /**
     * The token amount.
     */
    var `tokenAmount`: kotlin.String?, 
    var `tokenSymbol`: kotlin.String?, 
    /**
     * The token is a known one.
     */
    var `tokenKnown`: kotlin.Boolean, 
    /**
     * The allowance has no ceiling.
     */
    var `unlimited`: kotlin.Boolean, 
    /**
     * When it stops working.
     */
    var `expiry`: kotlin.String?, 
    /**
     * An NFT changes hands, not an amount.
     */
    var `nft`: kotlin.Boolean, 
    /**
     * The method carries a number not labelled as an amount.
     */
    var `rawAmount`: kotlin.Boolean, 
    /**
     * The calldata carries bytes beyond what the method is understood to take.
     */
    var `extraData`: kotlin.Boolean, 
    /**
     * The call was flagged as dangerous.
     */
    var `danger`: kotlin.Boolean, 
    var `gas`: kotlin.String, 
    var `fee`: kotlin.String, 
    var `balance`: kotlin.String, 
    var `ticket`: kotlin.String, 
    /**
     * Why the call did not decode cleanly, if it did not.
     */
    var `error`: kotlin.String?
) {
    
    /**
     * This empty companion lets callers add extensions on DappTx.Companion. Because this is a data
     * class with var fields, equality covers every field. Reassigning a field therefore changes
     * the hash of a value already held in a set or used as a map key. Value, gas, fee and balance
     * are strings, so any arithmetic needs parsing first.
     */
    companion object
}
