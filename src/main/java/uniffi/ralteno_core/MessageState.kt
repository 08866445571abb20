/*
 * Names the seven delivery states that a Message's state field takes.
 */
package uniffi.ralteno_core

enum class MessageState {
    PENDING,
    SENT,
    DELIVERED,
    READ,
    FAILED,
    INCOMING,
    SEEN;

    companion object
}
