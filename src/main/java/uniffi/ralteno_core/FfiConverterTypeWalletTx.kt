/*
 * Encodes and decodes a WalletTx as seven fields in a fixed order: the ULong chainId, four
 * strings, the Long createdAt and the Boolean dapp. read consumes them in the order write produces
 * them, and allocationSize totals the per-field sizes so the buffer can be sized first.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

internal object FfiConverterTypeWalletTx: FfiConverterRustBuffer<WalletTx> {
    override fun read(buf: ByteBuffer): WalletTx {
        // The four strings look alike on the wire, so swapping tokenId, to, amount or txHash here
        // mixes up values silently instead of failing.
        return WalletTx(
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: WalletTx) = (
            FfiConverterULong.allocationSize(value.chainId) +
            FfiConverterString.allocationSize(value.tokenId) +
            FfiConverterString.allocationSize(value.to) +
            FfiConverterString.allocationSize(value.amount) +
            FfiConverterString.allocationSize(value.txHash) +
            FfiConverterLong.allocationSize(value.createdAt) +
            FfiConverterBoolean.allocationSize(value.dapp)
    )

    override fun write(value: WalletTx, buf: ByteBuffer) {
            FfiConverterULong.write(value.chainId, buf)
            FfiConverterString.write(value.tokenId, buf)
            FfiConverterString.write(value.to, buf)
            FfiConverterString.write(value.amount, buf)
            FfiConverterString.write(value.txHash, buf)
            FfiConverterLong.write(value.createdAt, buf)
            FfiConverterBoolean.write(value.dapp, buf)
    }
}
