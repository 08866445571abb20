/*
 * Lists the twelve kinds that Message.kind chooses between, which its derived flags test against.
 */
package org.ralteno.v2.core

enum class MessageKind { Text, System, Image, Gif, Sticker, Video, Voice, Audio, File, Vcard, RedPacket, Transfer }
