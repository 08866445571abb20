/*
 * Mutable record of a shop's address, balance, opening cost and readiness, with optional name and
 * links.
 */
package uniffi.ralteno_core

data class ShopInfo(
    var `address`: String, 
    var `balance`: String, 
    var `openCost`: String, 
    var `ready`: kotlin.Boolean, 
    var `name`: kotlin.String?, 
    var `appUrl`: kotlin.String?, 
    var `shareUrl`: kotlin.String?
) {
    companion object
}
