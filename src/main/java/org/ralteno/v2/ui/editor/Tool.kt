package org.ralteno.v2.ui.editor

/** The editor's active tool; None selects and moves overlays. */
enum class Tool { None, Crop, Marker, Highlighter, Blur, Text }
