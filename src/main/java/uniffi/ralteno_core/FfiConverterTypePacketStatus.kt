/*
 * Converts a PacketStatus to and from a byte buffer by writing its ten fields in one fixed order
 * through per-field converters. The state enum comes first, and the claim records are a nested
 * sequence placed just before checkedAt. FfiConverterTypePacket embeds these bytes at the end of
 * each Packet, so any change here changes the Packet layout too.
 */
package uniffi.ralteno_core

import java.nio.ByteBuffer

public object FfiConverterTypePacketStatus: FfiConverterRustBuffer<PacketStatus> {
    override fun read(buf: ByteBuffer): PacketStatus {
        // records has variable length and is read before checkedAt, so checkedAt is found only
        // after all the records have been consumed; reading them in a different order would take
        // checkedAt from the wrong bytes.
        return PacketStatus(
            state = FfiConverterTypePacketState.read(buf),
            claimedCount = FfiConverterUInt.read(buf),
            totalCount = FfiConverterUInt.read(buf),
            claimedAmount = FfiConverterString.read(buf),
            myAmount = FfiConverterOptionalString.read(buf),
            canClaim = FfiConverterBoolean.read(buf),
            canRefund = FfiConverterBoolean.read(buf),
            expiresAt = FfiConverterOptionalLong.read(buf),
            records = FfiConverterSequenceTypeClaimRecord.read(buf),
            checkedAt = FfiConverterLong.read(buf),
        )
    }

    /**
     * This must cover the same ten fields as write, and the records term grows with the number and
     * contents of the claim records.
     */
    override fun allocationSize(value: PacketStatus) = (
            FfiConverterTypePacketState.allocationSize(value.state) +
            FfiConverterUInt.allocationSize(value.claimedCount) +
            FfiConverterUInt.allocationSize(value.totalCount) +
            FfiConverterString.allocationSize(value.claimedAmount) +
            FfiConverterOptionalString.allocationSize(value.myAmount) +
            FfiConverterBoolean.allocationSize(value.canClaim) +
            FfiConverterBoolean.allocationSize(value.canRefund) +
            FfiConverterOptionalLong.allocationSize(value.expiresAt) +
            FfiConverterSequenceTypeClaimRecord.allocationSize(value.records) +
            FfiConverterLong.allocationSize(value.checkedAt)
    )

    override fun write(value: PacketStatus, buf: ByteBuffer) {
            FfiConverterTypePacketState.write(value.state, buf)
            FfiConverterUInt.write(value.claimedCount, buf)
            FfiConverterUInt.write(value.totalCount, buf)
            FfiConverterString.write(value.claimedAmount, buf)
            FfiConverterOptionalString.write(value.myAmount, buf)
            FfiConverterBoolean.write(value.canClaim, buf)
            FfiConverterBoolean.write(value.canRefund, buf)
            FfiConverterOptionalLong.write(value.expiresAt, buf)
            FfiConverterSequenceTypeClaimRecord.write(value.records, buf)
            FfiConverterLong.write(value.checkedAt, buf)
    }
}
