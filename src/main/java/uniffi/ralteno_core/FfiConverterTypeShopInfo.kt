/*
 * Converts a ShopInfo to and from a ByteBuffer as three strings (address, balance, openCost), the
 * ready flag, then three optional strings (name, appUrl, shareUrl). read, write and allocationSize
 * all follow this order and must change together when a field is added or moved.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeShopInfo: FfiConverterRustBuffer<ShopInfo> {
    override fun read(buf: ByteBuffer): ShopInfo {
        // Each group of three same-typed strings is read by position, so a reordered line would
        // still compile but would swap values.
        return ShopInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: ShopInfo) = (
            FfiConverterString.allocationSize(value.address) +
            FfiConverterString.allocationSize(value.balance) +
            FfiConverterString.allocationSize(value.openCost) +
            FfiConverterBoolean.allocationSize(value.ready) +
            FfiConverterOptionalString.allocationSize(value.name) +
            FfiConverterOptionalString.allocationSize(value.appUrl) +
            FfiConverterOptionalString.allocationSize(value.shareUrl)
    )

    override fun write(value: ShopInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.address, buf)
        FfiConverterString.write(value.balance, buf)
        FfiConverterString.write(value.openCost, buf)
        FfiConverterBoolean.write(value.ready, buf)
        // The last three fields are nullable, so they use the optional converter.
        FfiConverterOptionalString.write(value.name, buf)
        FfiConverterOptionalString.write(value.appUrl, buf)
        FfiConverterOptionalString.write(value.shareUrl, buf)
    }
}
