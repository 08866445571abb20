/*
 * Converts a ProxyInfo to and from a ByteBuffer as four fields in a fixed order: url, kind, host,
 * port. read, write and allocationSize all walk that same order, so adding or moving a field means
 * changing all three together.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypeProxyInfo: FfiConverterRustBuffer<ProxyInfo> {
    override fun read(buf: ByteBuffer): ProxyInfo {
        // Arguments are positional, so each read must line up with the matching write below.
        return ProxyInfo(
            FfiConverterString.read(buf),
            FfiConverterTypeProxyKind.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUShort.read(buf),
        )
    }

    override fun allocationSize(value: ProxyInfo) = (
            FfiConverterString.allocationSize(value.url) +
            FfiConverterTypeProxyKind.allocationSize(value.kind) +
            FfiConverterString.allocationSize(value.host) +
            FfiConverterUShort.allocationSize(value.port)
    )

    override fun write(value: ProxyInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.url, buf)
        FfiConverterTypeProxyKind.write(value.kind, buf)
        FfiConverterString.write(value.host, buf)
        FfiConverterUShort.write(value.port, buf)
    }
}
