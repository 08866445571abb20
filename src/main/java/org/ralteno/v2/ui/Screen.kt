/*
 * Defines the closed set of navigation destinations as a sealed interface, so a when over Screen
 * can be exhaustive without an else branch. Destinations without parameters are data objects.
 * Destinations tied to a chat, message, contact, URL or shared content are data classes whose
 * properties identify the target and give value equality.
 */
package org.ralteno.v2.ui

import java.io.Serializable

/**
 * Serializable means every property of every variant must be serializable. Data objects compare
 * equal by type, so a deserialized instance still matches with ==.
 */
sealed interface Screen : Serializable {
    data object Log : Screen
    data object Settings : Screen
    data object Qr : Screen
    data object Proxy : Screen
    data object Profile : Screen
    data object ChatList : Screen
    data object Archive : Screen
    data object Contacts : Screen
    data object Square : Screen
    data object Receive : Screen
    data object ImportProfile : Screen
    data object CreateProfile : Screen
    data object AllMedia : Screen
    data object Blocked : Screen
    data object Wallpaper : Screen
    data object Appearance : Screen
    data object Connectivity : Screen
    data object NotificationSettings : Screen
    data object ChatsSettings : Screen
    data object AddProfile : Screen
    data object Welcome : Screen
    data class Shop(val url: String) : Screen
    /**
     * replyTo defaults to null, so Chat(5) equals Chat(5, null) but not Chat(5, 7).
     */
    data class Chat(val id: Int, val replyTo: Int? = null) : Screen
    data class SendTransfer(val chatId: Int) : Screen
    data class TransferInfo(val msgId: Int) : Screen
    data class SendRedPacket(val chatId: Int) : Screen
    data class RedPacketClaim(val msgId: Int) : Screen
    data class RedPacketDetail(val msgId: Int) : Screen
    data object Withdraw : Screen
    data class ShareContact(val contactId: Int) : Screen
    data class ChatProfile(val chatId: Int) : Screen
    data class GroupQr(val chatId: Int) : Screen
    data class NewGroup(val editChatId: Int? = null, val cloneFrom: Int? = null) : Screen
    /**
     * msgIds is typed only as List, so serialization succeeds only if the concrete list passed in
     * is itself serializable. The same holds for files and mimes in Share.
     */
    data class Forward(val msgIds: List<Int>) : Screen
    data class Share(val text: String?, val files: List<String>, val mimes: List<String>, val chatId: Int? = null) :
        Screen
}
