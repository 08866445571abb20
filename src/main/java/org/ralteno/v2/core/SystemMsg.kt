/*
 * Models group service events as a sealed set, so a `when` over SystemMsg can cover each case
 * without an else branch.
 */
package org.ralteno.v2.core

/** Structured group service event. */
sealed interface SystemMsg {
    data class MemberAdded(val contactId: Int?, val name: String) : SystemMsg
    data class MemberRemoved(val contactId: Int?, val name: String) : SystemMsg
    data object MemberLeft : SystemMsg
    data class GroupCreated(val name: String) : SystemMsg
    data class GroupNameChanged(val name: String, val oldName: String) : SystemMsg
    data object GroupAvatarChanged : SystemMsg
    data class TimerChanged(val seconds: Int) : SystemMsg
    /**
     * All three ids are nullable, so a claim event may lack any of them.
     */
    data class PacketClaimed(val claimer: Int?, val owner: Int?, val packetMsgId: Int?) : SystemMsg
}
