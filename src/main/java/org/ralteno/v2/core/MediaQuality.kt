/*
 * Two-value media quality choice, whose declaration order sets each value's ordinal and comparison
 * order.
 */
package org.ralteno.v2.core

enum class MediaQuality {
    Balanced,
    Worse,
}
