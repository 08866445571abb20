package org.ralteno.v2.core

/** The status of a transaction. */
enum class TxStatus {
    /**
     * Declaration order fixes each ordinal, so reordering changes any ordinal-based lookup.
     */
    Pending,
    Confirmed,
    Failed,
    NotFound;
}
