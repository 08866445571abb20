package org.ralteno.v2.ui.editor

/**
 * Four corner handles plus Move. Being private, it is usable only within this file.
 */
private enum class Handle { TopLeft, TopRight, BottomLeft, BottomRight, Move }
