package org.ralteno.v2.core

/**
 * A dapp message: its [hex] payload, its [text], whether it is [blind],
 * and an optional [foreignSite].
 */
data class DappMessage(
    val hex: String,
    val text: String,
    val blind: Boolean,
    val foreignSite: String? = null,
)
