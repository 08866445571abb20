package org.ralteno.v2.core

/**
 * Address book entry: a display name with its account and address.
 */
data class Vcard(val name: String, val account: String, val address: String)
