package org.ralteno.v2.ui.editor

/**
 * Four corner handles plus Move, the parts of the crop frame a drag can hold.
 */
enum class Handle { TopLeft, TopRight, BottomLeft, BottomRight, Move }
