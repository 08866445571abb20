/*
 * Binds one contact to a callback, called with it on each invoke.
 */
package org.ralteno.v2.ui.chat

import org.ralteno.v2.core.Contact

internal class ContactPickItem(
    private val onPick: (Contact) -> Unit,
    private val contact: Contact
) : () -> Unit {
    override fun invoke() = onPick(contact)
}
