package org.ralteno.v2.core

/** One emoji group aggregating a message's reactions. */
data class Reaction(val emoji: String, val count: Int, val mine: Boolean)
