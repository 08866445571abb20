package org.ralteno.v2.ui.common

import androidx.compose.ui.graphics.Color

/** A plain menu entry: a label, an optional color, a submenu flag and an action. */
data class MenuItem(
    val label: String,
    val color: Color? = null,
    val submenu: Boolean = false,
    val onClick: () -> Unit,
)
