package org.ralteno.v2.core

/** Delivery / read status of a message. */
enum class MessageState {
    /**
     * Constant order sets ordinal and compareTo; reordering changes any ordering comparison.
     */
    Pending,
    Sent,
    Delivered,
    Read,
    Failed,
    Incoming,
    Seen,
}
