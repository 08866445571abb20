/*
 * Defines the closed set of events the core passes to its sink; because it is sealed, a when over
 * CoreEvent can cover every case, and the data object events carry no fields.
 */
package org.ralteno.v2.core

/** Events delivered by the core to the event sink. */
sealed interface CoreEvent {
    data class IncomingMessage(val chatId: Int, val msgId: Int) : CoreEvent
    data class MessageStateChanged(val chatId: Int, val msgId: Int) : CoreEvent
    data class IncomingReaction(val chatId: Int, val msgId: Int) : CoreEvent
    data object ChatListChanged : CoreEvent
    /** The messages of [chatId] changed. */
    data class MessagesChanged(val chatId: Int) : CoreEvent
    data object ContactsChanged : CoreEvent
    /**
     * Nothing here checks that done stays between zero and total.
     */
    data class TransferProgress(val msgId: Int, val done: Long, val total: Long) : CoreEvent
    data object ConnectivityChanged : CoreEvent
    data class Notify(val notification: Notification) : CoreEvent
    data class Error(val message: String) : CoreEvent
}
