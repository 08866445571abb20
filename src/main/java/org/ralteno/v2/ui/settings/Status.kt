/*
 * Value holder grouping connectivity, a node string, a pending count and a byte count.
 */
package org.ralteno.v2.ui.settings

import org.ralteno.v2.core.Connectivity

data class Status(
    val connectivity: Connectivity,
    val node: String,
    val pending: Int,
    val bytes: Long,
)
