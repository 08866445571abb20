package uniffi.ralteno_core

/**
 * Per-account settings. deleteDeviceAfter is in seconds; null keeps messages on the device.
 */
data class Settings (
    var `readReceipts`: kotlin.Boolean, 
    var `mediaQuality`: MediaQuality, 
    var `autoDownload`: AutoDownload, 
    var `deleteDeviceAfter`: kotlin.UInt?, 
    var `mentions`: kotlin.Boolean
) {
    companion object
}
