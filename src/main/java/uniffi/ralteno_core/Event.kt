/*
 * A closed set of event variants. Data classes carry unsigned chat ids, message ids or transfer
 * counts, and payload-free cases are singleton objects. Because Event is sealed, a when over it
 * can be exhaustive.
 */
package uniffi.ralteno_core

sealed class Event {
    
    
    
    data class Error(
        val `message`: kotlin.String
    ) : Event() {
        companion object
    }
    
    data class IncomingMessage(
        val `chatId`: kotlin.UInt, 
    val `msgId`: kotlin.UInt
    ) : Event() {
        companion object
    }
    
    data class MessageStateChanged(
        val `chatId`: kotlin.UInt, 
    val `msgId`: kotlin.UInt
    ) : Event() {
        companion object
    }
    
    /**
     * Payload-free variants are singletons, so they can be matched with is or compared by
     * identity.
     */
    object ChatListChanged : Event()
    
    data class MessagesChanged(
        val `chatId`: kotlin.UInt
    ) : Event() {
        companion object
    }
    
    /**
     * Inside Event, the bare name Notification would mean this variant, so the payload uses the
     * fully qualified package type.
     */
    data class Notification(
        val `notification`: uniffi.ralteno_core.Notification
    ) : Event() {
        companion object
    }
    
    data class IncomingReaction(
        val `chatId`: kotlin.UInt, 
    val `msgId`: kotlin.UInt
    ) : Event() {
        companion object
    }
    
    data class TransferProgress(
        val `msgId`: kotlin.UInt, 
    val `done`: kotlin.ULong, 
    val `total`: kotlin.ULong
    ) : Event() {
        companion object
    }
    
    object ConnectivityChanged : Event()
    
    object ContactsChanged : Event()
    
    

    companion object
}
