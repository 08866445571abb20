package org.ralteno.v2.ui.wallet

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.ui.theme.LocalRalteNoColors

// Small text helpers used for labels and error messages in the wallet UI.

@Composable private fun Label(text: String) =
    Text(text, color = LocalRalteNoColors.current.text.copy(alpha = 0.7f), fontSize = 14.sp, modifier = Modifier.padding(bottom = 4.dp))

/**
 * The red is a fixed color rather than one from LocalRalteNoColors, so error text stays the same
 * in every theme, spaced 4dp below whatever precedes it.
 */
@Composable private fun ErrorText(text: String) =
    Text(text, color = Color(0xFFE53935), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
