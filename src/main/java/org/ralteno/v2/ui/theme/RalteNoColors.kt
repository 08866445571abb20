package org.ralteno.v2.ui.theme

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/**
 * The app palette, built positionally by Light and Dark in Theme.kt. Fields nothing reads yet
 * (toolbarHint, recordButton, micButton, wallpaperTint, dialogTitle, dialogHint, ticks) keep
 * their slots so the two constructor calls stay in step.
 */
class RalteNoColors(
    val dark: Boolean,
    val toolbar: Color,
    val toolbarHint: Color,
    val background: Color,
    val text: Color,
    val preview: Color,
    val pinned: Color,
    val divider: Color,
    val selected: Color,
    val badge: Color,
    val badgeMuted: Color,
    val outBubble: Color,
    val outMeta: Color,
    val inBubble: Color,
    val inMeta: Color,
    val bubbleText: Color,
    val roundButton: Color,
    val recordButton: Color,
    val micButton: Color,
    val quoteBar: Color,
    @DrawableRes val wallpaper: Int,
    val wallpaperTint: Color?,
    val hint: Color,
    val inputBar: Color,
    val dialogText: Color,
    val dialogTitle: Color,
    val dialog: Color,
    val dialogHint: Color,
    val dialogAccent: Color,
    val menu: Color,
    val line: Color,
    val actionCircle: Color,
    val actionText: Color,
    val linkBox: Color,
    val qrCard: Color,
    val qrCardBorder: Color,
    val pillButton: Color,
    val ticks: Color,
)
