/*
 * Holds the details of one transaction request as an immutable value: chain, recipient, amounts,
 * token fields, flags, gas, fee and balance, plus optional error text.
 */
package org.ralteno.v2.core

/**
 * Amounts, gas, fee and balance are Strings, so this class does no arithmetic, and nullable fields
 * such as selector, action or token may be absent.
 */
data class DappTx(
    val chainId: Long, val chainName: String, val to: String, val toIsContract: Boolean,
    val value: String, val symbol: String, val dataLen: Int, val selector: String?,
    val action: String?,
    val counterparty: String?, val from: String?,
    val token: String?, val tokenAmount: String?, val tokenSymbol: String?, val tokenKnown: Boolean,
    val unlimited: Boolean, val expiry: String?, val nft: Boolean,
    val rawAmount: Boolean, val extraData: Boolean, val danger: Boolean,
    val gas: String, val fee: String, val balance: String,
    val ticket: String, val error: String?)
