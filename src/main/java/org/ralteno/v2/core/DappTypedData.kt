/*
 * Bundles a typed-data request's domain, primary type, fields text, danger flag and optional
 * counterparty, with chainId kept as a String.
 */
package org.ralteno.v2.core

data class DappTypedData(
    val domainName: String, val verifyingContract: String, val chainId: String,
    val primaryType: String, val fields: String, val danger: Boolean,
    val counterparty: String?,
)
