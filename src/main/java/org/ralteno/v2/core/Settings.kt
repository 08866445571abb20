package org.ralteno.v2.core

/** The user's settings. */
data class Settings(
    val readReceipts: Boolean = true,
    val mediaQuality: MediaQuality = MediaQuality.Balanced,
    val autoDownload: AutoDownload = AutoDownload.All,
    val deleteDeviceAfter: Int? = null,
    val mentions: Boolean = true,
)
