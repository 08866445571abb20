package uniffi.ralteno_core

/**
 * State of a message's attachment that is not on the device yet.
 */
enum class DownloadState {
    AVAILABLE,
    DOWNLOADING,
    FAILED;

    companion object
}
