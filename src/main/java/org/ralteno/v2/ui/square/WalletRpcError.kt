/*
 * Models a JSON-RPC error as an exception that carries a numeric code with its message, and offers
 * one factory per fixed code and message pair so callers raise errors by kind.
 */
package org.ralteno.v2.ui.square

/** A JSON-RPC error. Numeric codes follow the EIP-1193 / JSON-RPC error set. */
class WalletRpcError(
    val code: Int,
    message: String,
) : Exception(message) {
    /**
     * Each factory builds a new instance, so every thrown error gets its own stack trace.
     */
    companion object {
        fun rejected() = WalletRpcError(4001, "User rejected the request.")
        fun unauthorized() = WalletRpcError(4100, "The requested account and/or method has not been authorized by the user.")
        fun unsupported() = WalletRpcError(4200, "The requested method is not supported.")
        fun busy() = WalletRpcError(-32002, "Request already pending.")
        fun invalid() = WalletRpcError(-32602, "Invalid parameters.")
        fun internal() = WalletRpcError(-32603, "Internal error.")
        fun limited() = WalletRpcError(-32005, "Request limit exceeded.")
        fun disconnected() = WalletRpcError(4900, "The provider is disconnected from all chains.")
    }
}
