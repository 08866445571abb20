/*
 * Selects how a stroke is painted: opaque color, translucent color, or mosaic.
 */
package org.ralteno.v2.ui.editor

enum class Pen { Marker, Highlighter, Blur }
