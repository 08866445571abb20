package org.ralteno.v2.core

/**
 * A reactor by name. [emoji] is a [Reaction.emoji] value.
 */
data class ReactionBy(val contactId: Int?, val name: String, val emoji: String)
