/*
 * Defines eight fixed AttachAction constants; declaration order sets each ordinal.
 */
package org.ralteno.v2.ui.chat

enum class AttachAction { Camera, Video, Gallery, Contact, File, Transfer, RedPacket, Sell }
