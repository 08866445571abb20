package org.ralteno.v2.ui.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.ui.localNav
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.copyToClipboard
import org.ralteno.v2.ui.qr.qrBitmap
import org.ralteno.v2.ui.theme.localRalteNoColors

// Shows the wallet address as a QR code and as text, with a button that copies it.
@Composable
fun ReceiveScreen() {
    val nav = localNav.current
    val c = localRalteNoColors.current
    val ctx = LocalContext.current
    // With no account the screen returns early and draws nothing, not even the toolbar.
    val account = RalteNo.account ?: return
    val address = remember { account.walletAddress() }
    // The QR bitmap is built once, not on every recomposition.
    val qr = remember { qrBitmap(address).asImageBitmap() }
    var copied by remember { mutableStateOf(false) }
    // Reset the "copied" label after a short while.
    if (copied) LaunchedEffect(Unit) {
        // The effect is keyed on Unit and stays alive while copied is true, so the label reverts
        // 1500 ms after the first tap. Taps within that window do not extend it.
        delay(1500)
        copied = false
    }
    Column(Modifier.fillMaxSize().background(c.background)) {
        RalteNoToolbar(stringResource(R.string.wallet_receive), onBack = remember(nav) { { nav.pop() } })
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(20.dp))
            Text(stringResource(R.string.v2_wallet_networks), color = c.text.copy(alpha = 0.7f), fontSize = 14.sp)
            Spacer(Modifier.height(16.dp))
            // The white box with padding keeps the code dark on light with a light margin even in
            // dark theme, so scanners can read it.
            Box(Modifier.background(Color.White).padding(8.dp)) {
                // FilterQuality.None scales the QR bitmap with hard pixel edges, so modules stay
                // sharp at 180dp instead of blurring.
                Image(
                    bitmap = qr, contentDescription = null,
                    modifier = Modifier.size(180.dp), filterQuality = FilterQuality.None,
                )
            }
            Spacer(Modifier.height(28.dp))
            Text(stringResource(R.string.wallet_receive_address), color = c.text.copy(alpha = 0.7f), fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                address, color = c.hint, fontSize = 14.sp,
                fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (c.dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F2))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            )
            Spacer(Modifier.height(28.dp))
            GreyButton(
                text = stringResource(if (copied) R.string.wallet_address_copied else R.string.wallet_copy_address),
                modifier = Modifier.fillMaxWidth(),
                onClick = remember(ctx) {
                    {
                        ctx.copyToClipboard(address)
                        copied = true
                        Logx.i("wallet address copied")
                    }
                },
            )
            Spacer(Modifier.height(36.dp))
            Text(
                stringResource(R.string.v2_wallet_receive_warning),
                color = Color(0xFFE53935), fontSize = 12.sp, textAlign = TextAlign.Center,
                lineHeight = 15.sp,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
