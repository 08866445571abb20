/*
 * Mutable value record; contactId may be null and amount is kept as text.
 */
package uniffi.ralteno_core

data class ClaimRecord(
    var address: String,
    var amount: String,
    var contactId: UInt?,
    var me: Boolean,
) {
    companion object
}
