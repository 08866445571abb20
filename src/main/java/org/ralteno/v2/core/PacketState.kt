/*
 * Lists the lifecycle states that a packet's status can report.
 */
package org.ralteno.v2.core

/** Packet lifecycle. */
enum class PacketState {
    Creating,
    Open,
    Finished,
    Expired,
    Refunded,
    Failed,
}
