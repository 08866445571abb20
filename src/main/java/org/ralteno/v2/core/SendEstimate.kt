package org.ralteno.v2.core

/**
 * An estimate for an outgoing payment. [fee] is the network fee;
 * [error] set means the send would fail.
 */
data class SendEstimate(
    val amount: String,
    val fee: String,
    val feeSymbol: String,
    val balance: String,
    val max: String,
    val error: String?,
)
