/*
 * Models system messages as a closed hierarchy of eight kinds covering membership, group creation
 * and renaming, avatar and timer changes, and claimed packets. Kinds with data are immutable
 * value-compared data classes; MemberLeft and GroupAvatarChanged are singleton objects, so a when
 * over all eight needs no else branch.
 */
package uniffi.ralteno_core

sealed class SystemMessage {
    
    data class MemberAdded(
        val `contactId`: kotlin.UInt?, 
        val `name`: kotlin.String
        ) : SystemMessage() {
        companion object
    }
    
    data class MemberRemoved(
        val `contactId`: kotlin.UInt?, 
        val `name`: kotlin.String
        ) : SystemMessage() {
        companion object
    }
    
    object MemberLeft : SystemMessage()
    
    
    data class GroupCreated(
        val `name`: kotlin.String
        ) : SystemMessage() {
        companion object
    }
    
    data class GroupNameChanged(
        val `name`: kotlin.String, 
        val `oldName`: kotlin.String
        ) : SystemMessage() {
        companion object
    }
    
    object GroupAvatarChanged : SystemMessage()
    
    
    /**
     * seconds is unsigned, so it can never be negative.
     */
    data class TimerChanged(
        val `seconds`: kotlin.UInt
        ) : SystemMessage() {
        companion object
    }
    
    data class PacketClaimed(
        val `claimer`: kotlin.UInt?, 
        val `owner`: kotlin.UInt?, 
        val `packetMsgId`: kotlin.UInt?
        ) : SystemMessage() {
        companion object
    }
    
    
    companion object
}
