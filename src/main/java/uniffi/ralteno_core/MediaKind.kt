package uniffi.ralteno_core

/**
 * What kind of media.
 */

enum class MediaKind {
    IMAGE,
    GIF,
    STICKER,
    VIDEO,
    VOICE,
    AUDIO,
    FILE;

    /**
     * The empty companion lets extension functions hang off MediaKind itself.
     */
    companion object
}
