package org.ralteno.v2.ui

/** A parsed invite link; [group] is set for group invitations. */
data class Invite(val link: String, val account: String, val name: String, val group: String?)
