package uniffi.ralteno_core

/**
 * State of a sent transaction on its chain.
 */
enum class TxStatus {
    PENDING,
    CONFIRMED,
    FAILED,
    NOT_FOUND;

    companion object
}
