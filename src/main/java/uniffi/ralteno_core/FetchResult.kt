/*
 * A mutable holder that pairs an unsigned count of new messages with the Notification values that
 * go with them.
 */
package uniffi.ralteno_core

data class FetchResult (
    var `newMessages`: kotlin.UInt,
    var `notifications`: List<Notification>
) {
    companion object
}
