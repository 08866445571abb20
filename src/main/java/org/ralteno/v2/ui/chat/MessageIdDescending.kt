/*
 * Orders messages by id, highest first, by swapping the comparison operands.
 */
package org.ralteno.v2.ui.chat

import java.util.Comparator
import org.ralteno.v2.core.Message

class MessageIdDescending : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int = b.id.compareTo(a.id)
}
