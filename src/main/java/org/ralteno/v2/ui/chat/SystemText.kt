/*
 * Turns a message into display text, using the typed system event when present and the raw text
 * otherwise. A null sender contact means the current user acted, so pickText picks the "by you"
 * resource; otherwise it picks the "by other" resource and appends the actor name as the last
 * format argument. Member names come from person, which adds a relay address when one can be
 * resolved, while red packet text uses contact names from contactName.
 */
package org.ralteno.v2.ui.chat

import android.content.Context
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Message
import org.ralteno.v2.core.SystemMsg
import org.ralteno.v2.ui.relayAddress

/** Localized text for a typed group/system event. */
fun systemText(context: Context, m: Message): String {
    // actor stays null when there is no fromContact, and this selects every "by you" string below.
    val actor = m.fromContact?.let { person(context, it, m.senderName) }
    return when (val s = m.system) {
        null -> m.text
        is SystemMsg.TimerChanged -> timerText(context, m)
        is SystemMsg.GroupCreated -> context.getString(R.string.chat_new_group_hint)
        is SystemMsg.GroupNameChanged -> if (s.oldName.isNotEmpty()) pickText(
            actor, context, R.string.group_name_changed_by_you, R.string.group_name_changed_by_other,
            s.oldName, s.name,
        ) else pickText(
            actor, context, R.string.v2_group_name_changed_by_you, R.string.v2_group_name_changed_by_other,
            s.name,
        )
        SystemMsg.GroupAvatarChanged -> pickText(
            actor, context, R.string.group_image_changed_by_you, R.string.group_image_changed_by_other,
        )
        is SystemMsg.MemberAdded -> pickText(
            actor, context, R.string.add_member_by_you, R.string.add_member_by_other,
            person(context, s.contactId, s.name),
        )
        is SystemMsg.MemberRemoved -> pickText(
            actor, context, R.string.remove_member_by_you, R.string.remove_member_by_other,
            person(context, s.contactId, s.name),
        )
        SystemMsg.MemberLeft -> pickText(
            actor, context, R.string.group_left_by_you, R.string.group_left_by_other,
        )
        is SystemMsg.PacketClaimed -> packetClaimedText(context, s)
    }
}

private fun pickText(actor: String?, context: Context, you: Int, other: Int, vararg args: String): String {
    // actor is passed after args, so each "other" template needs it as its final placeholder.
    return if (actor == null) context.getString(you, *args) else context.getString(other, *args, actor)
}

private fun person(context: Context, contactId: Int?, name: String): String {
    // A null contactId stands for the current user.
    if (contactId == null) return context.getString(R.string.self)
    // A missing account or contact, or any exception thrown during the lookup, leaves account
    // null, so only the plain name is shown.
    val account = runCatching { RalteNo.account?.contact(contactId)?.account }.getOrNull()
    val address = account?.let { relayAddress(it) }
    return if (address.isNullOrBlank()) name else "$name ($address)"
}

private fun contactName(id: Int): String? =
    runCatching { RalteNo.account?.contact(id)?.name }.getOrNull()?.takeIf { it.isNotBlank() }

private fun packetClaimedText(context: Context, s: SystemMsg.PacketClaimed): String {
    // If an id is present but its name is missing or blank, the whole function returns the
    // fallback string at once.
    val claimer = s.claimer?.let { contactName(it) ?: return context.getString(R.string.v2_red_packet_claimed_fallback) }
    val owner = s.owner?.let { contactName(it) ?: return context.getString(R.string.v2_red_packet_claimed_fallback) }
    // A null claimer or owner here means the current user, so the four cases cover each pairing of
    // self and other.
    return when {
        claimer == null && owner == null -> context.getString(R.string.v2_you_claimed_own_red_packet)
        claimer == null -> context.getString(R.string.v2_you_claimed_red_packet, owner)
        owner == null -> context.getString(R.string.v2_claimed_your_red_packet, claimer)
        else -> context.getString(R.string.red_packet_claim_notification, claimer, owner)
    }
}
