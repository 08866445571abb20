/*
 * colors for a send screen's page, cards, text, hints and dividers.
 */
package org.ralteno.v2.ui.packets

import androidx.compose.ui.graphics.Color

internal class SendColors(
  val page: Color,
  val card: Color,
  val text: Color,
  val hint: Color,
  val divider: Color
)
