/*
 * Converts ProxySettings to and from a ByteBuffer as enabled, the optional active string and the
 * proxies sequence, in that order. read, write and allocationSize must keep the same order.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeProxySettings: FfiConverterRustBuffer<ProxySettings> {
    override fun read(buf: ByteBuffer): ProxySettings {
        return ProxySettings(
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterSequenceTypeProxyInfo.read(buf),
        )
    }

    /**
     * The size is the sum of the three field sizes, so it must list the same fields that write
     * does.
     */
    override fun allocationSize(value: ProxySettings) = (
            FfiConverterBoolean.allocationSize(value.enabled) +
            FfiConverterOptionalString.allocationSize(value.active) +
            FfiConverterSequenceTypeProxyInfo.allocationSize(value.proxies)
    )

    override fun write(value: ProxySettings, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.enabled, buf)
        FfiConverterOptionalString.write(value.active, buf)
        FfiConverterSequenceTypeProxyInfo.write(value.proxies, buf)
    }
}
