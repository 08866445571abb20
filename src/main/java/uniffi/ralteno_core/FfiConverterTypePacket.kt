/*
 * Converts a Packet to and from a byte buffer by handing its twelve fields, in one fixed order, to
 * per-field converters. The kind field goes through FfiConverterTypePacketKind, and the status
 * field goes through FfiConverterTypePacketStatus, so a whole PacketStatus is stored inline as the
 * last part of a Packet's bytes. read, allocationSize and write must keep the same field order,
 * since the bytes carry no field names.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypePacket: FfiConverterRustBuffer<Packet> {
    override fun read(buf: ByteBuffer): Packet {
        // Arguments run top to bottom, matching the order write uses; kind is consumed first and
        // status last.
        return Packet(
            kind = FfiConverterTypePacketKind.read(buf),
            packetId = FfiConverterString.read(buf),
            chainId = FfiConverterULong.read(buf),
            tokenId = FfiConverterOptionalString.read(buf),
            symbol = FfiConverterString.read(buf),
            amount = FfiConverterString.read(buf),
            count = FfiConverterUInt.read(buf),
            text = FfiConverterString.read(buf),
            tx = FfiConverterString.read(buf),
            creator = FfiConverterString.read(buf),
            mine = FfiConverterBoolean.read(buf),
            status = FfiConverterTypePacketStatus.read(buf),
        )
    }

    /**
     * The sum includes the full nested size of status, so adding or changing a PacketStatus field
     * also changes the size of every Packet.
     */
    override fun allocationSize(value: Packet) = (
            FfiConverterTypePacketKind.allocationSize(value.kind) +
            FfiConverterString.allocationSize(value.packetId) +
            FfiConverterULong.allocationSize(value.chainId) +
            FfiConverterOptionalString.allocationSize(value.tokenId) +
            FfiConverterString.allocationSize(value.symbol) +
            FfiConverterString.allocationSize(value.amount) +
            FfiConverterUInt.allocationSize(value.count) +
            FfiConverterString.allocationSize(value.text) +
            FfiConverterString.allocationSize(value.tx) +
            FfiConverterString.allocationSize(value.creator) +
            FfiConverterBoolean.allocationSize(value.mine) +
            FfiConverterTypePacketStatus.allocationSize(value.status)
    )

    override fun write(value: Packet, buf: ByteBuffer) {
            FfiConverterTypePacketKind.write(value.kind, buf)
            FfiConverterString.write(value.packetId, buf)
            FfiConverterULong.write(value.chainId, buf)
            FfiConverterOptionalString.write(value.tokenId, buf)
            FfiConverterString.write(value.symbol, buf)
            FfiConverterString.write(value.amount, buf)
            FfiConverterUInt.write(value.count, buf)
            FfiConverterString.write(value.text, buf)
            FfiConverterString.write(value.tx, buf)
            FfiConverterString.write(value.creator, buf)
            FfiConverterBoolean.write(value.mine, buf)
            FfiConverterTypePacketStatus.write(value.status, buf)
    }
}
