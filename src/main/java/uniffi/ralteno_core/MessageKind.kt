/*
 * Names the twelve content kinds that a Message's kind field takes.
 */
package uniffi.ralteno_core

enum class MessageKind {
    TEXT,
    SYSTEM,
    IMAGE,
    GIF,
    STICKER,
    VIDEO,
    VOICE,
    AUDIO,
    FILE,
    VCARD,
    RED_PACKET,
    TRANSFER;

    companion object
}
