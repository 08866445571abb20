/*
 * Pairs a contact's id and name with a MessageState and optional error text for one delivery.
 */
package org.ralteno.v2.core

data class Delivery(val contactId: Int, val name: String, val state: MessageState, val error: String?)
