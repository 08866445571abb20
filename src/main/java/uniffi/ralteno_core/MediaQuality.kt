package uniffi.ralteno_core

/**
 * The app's media quality preference.
 */

enum class MediaQuality {
    BALANCED,
    WORSE;

    /**
     * The empty companion allows extension members reachable as MediaQuality.name.
     */
    companion object
}
