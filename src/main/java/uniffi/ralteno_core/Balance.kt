/*
 * Pairs a token ID with its amount string, which may be null.
 */
package uniffi.ralteno_core

/**
 * One token balance.
 */
public data class Balance (
    public var `tokenId`: kotlin.String, 
    public var `amount`: kotlin.String?
) {
    public companion object
}
