package org.ralteno.v2.core

/** An address with the amount recorded for it; `contactId` is null when no
 *  contact is linked. */
data class ClaimRecord(
    val address: String,
    val amount: String,
    val contactId: Int?,
    val me: Boolean,
)
