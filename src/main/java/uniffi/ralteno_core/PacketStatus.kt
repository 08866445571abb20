/*
 * Carries one snapshot of a packet's claim progress, amounts as strings, allowed claim or refund
 * actions and its claim records.
 */
package uniffi.ralteno_core

data class PacketStatus(
    var `state`: PacketState, 
    var `claimedCount`: kotlin.UInt, 
    var `totalCount`: kotlin.UInt, 
    var `claimedAmount`: kotlin.String, 
    var `myAmount`: kotlin.String?, 
    var `canClaim`: kotlin.Boolean, 
    var `canRefund`: kotlin.Boolean, 
    var `expiresAt`: kotlin.Long?, 
    var `records`: List<ClaimRecord>, 
    var `checkedAt`: kotlin.Long
) {
    companion object
}
