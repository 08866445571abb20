package org.ralteno.v2.ui.editor

import androidx.compose.ui.geometry.Offset

/**
 * One placed overlay. Coordinates are in base-bitmap pixels.
 */
data class Overlay(
    val id: Long,
    val text: String,
    val sticker: String?, // emoji when the overlay is a bitmap sticker
    val colorPos: Float,
    val center: Offset,
    val scale: Float,
    val rotation: Float, // degrees
    val mirrored: Boolean,
)
