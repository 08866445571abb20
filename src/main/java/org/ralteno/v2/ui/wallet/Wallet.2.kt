package org.ralteno.v2.ui.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.ui.theme.LocalRalteNoColors

private val WalletBlue = Color(0xFF42A5F5)

// Clickable row: tinted icon followed by a label, both in the wallet blue.
@Composable
private fun WalletAction(icon: Int, label: String, modifier: Modifier, onClick: () -> Unit) =
    Row(modifier.fillMaxHeight().clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // A null content description leaves the icon out of accessibility, so the label alone
        // describes the action.
        Image(painterResource(icon), null, Modifier.size(20.dp), colorFilter = ColorFilter.tint(WalletBlue))
        Spacer(Modifier.width(8.dp))
        Text(label, color = WalletBlue, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }

/**
 * A fixed 44dp-high grey button. Width comes from the caller's modifier, which is applied outside
 * the shadow.
 */
@Composable
private fun GreyButton(text: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = LocalRalteNoColors.current
    // The face colour follows the theme's dark flag.
    val face = if (c.dark) Color(0xFF3A3A3C) else Color(0xFFE0E0E0)
    // The shadow is applied before the background so it is drawn beneath the filled face.
    // Clickable comes last, and when disabled the face still draws but taps are ignored.
    Box(
        modifier
            .height(44.dp)
            .shadow(elevation = 2.dp, shape = RoundedCornerShape(2.dp))
            .background(face, RoundedCornerShape(2.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center) {
        // Disabled is shown only through the hint text colour, since the face does not change.
        Text(text, color = if (enabled) c.text else c.hint, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}
