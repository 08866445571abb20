/*
 * Converts Settings to and from a ByteBuffer as readReceipts, mediaQuality, autoDownload, an
 * optional deleteDeviceAfter and mentions, in that order. The two booleans sit at either end, so
 * only their positions tell readReceipts from mentions.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeSettings: FfiConverterRustBuffer<Settings> {
    override fun read(buf: ByteBuffer): Settings {
        return Settings(
            FfiConverterBoolean.read(buf),
            FfiConverterTypeMediaQuality.read(buf),
            FfiConverterTypeAutoDownload.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The size is the sum of the five field sizes, each taken from the same converter that writes
     * that field.
     */
    override fun allocationSize(value: Settings) = (
            FfiConverterBoolean.allocationSize(value.readReceipts) +
            FfiConverterTypeMediaQuality.allocationSize(value.mediaQuality) +
            FfiConverterTypeAutoDownload.allocationSize(value.autoDownload) +
            FfiConverterOptionalUInt.allocationSize(value.deleteDeviceAfter) +
            FfiConverterBoolean.allocationSize(value.mentions)
    )

    override fun write(value: Settings, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.readReceipts, buf)
        FfiConverterTypeMediaQuality.write(value.mediaQuality, buf)
        FfiConverterTypeAutoDownload.write(value.autoDownload, buf)
        // deleteDeviceAfter is nullable, so it goes through the optional converter.
        FfiConverterOptionalUInt.write(value.deleteDeviceAfter, buf)
        FfiConverterBoolean.write(value.mentions, buf)
    }
}
