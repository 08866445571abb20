package org.ralteno.v2.ui.packets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.Packet
import org.ralteno.v2.ui.common.ProgressDialog
import org.ralteno.v2.ui.common.RalteNoDialog

// Refund bar: a tap asks for confirmation, then the refund runs while a progress
// dialog shows; a failure message is shown in its own dialog.
@Composable
private fun RefundAction(msgId: Int, p: Packet, color: Color) {
    val context = LocalContext.current
    // Without an account nothing is composed, so the refund bar does not appear at all.
    val account = RalteNo.account ?: return
    // Coroutines started from this scope are cancelled once this bar leaves the composition.
    val scope = rememberCoroutineScope()
    var ask by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }

    Box(
        Modifier.padding(horizontal = 40.dp).fillMaxWidth().height(48.dp)
            .clip(RoundedCornerShape(8.dp)).background(color)
            .clickable { ask = true },
        contentAlignment = Alignment.Center,
    ) {
        Text(stringResource(R.string.v2_refund), color = Color.White, fontSize = 17.sp,
            fontWeight = FontWeight.Bold)
    }

    // The prompt shows the amount still remaining with its symbol.
    if (ask) RalteNoDialog(
        onDismiss = { ask = false },
        message = stringResource(R.string.v2_refund_confirm, p.remaining(), p.symbol),
        positive = stringResource(R.string.v2_refund) to {
            // Setters are passed instead of the state values so the refund code can close the
            // confirmation, toggle the progress dialog and report a failure from inside its
            // coroutine.
            performRefund(msgId, scope, { ask = it }, { busy = it }, account, context) { failure = it }
        },
        negative = stringResource(R.string.cancel) to { ask = false },
    )
    if (busy) ProgressDialog(message = stringResource(R.string.v2_refunding))
    // The error dialog stays while a message is set; dismissing it or tapping OK clears it.
    failure?.let {
        RalteNoDialog(onDismiss = { failure = null },
            title = stringResource(R.string.error), message = it,
            positive = stringResource(R.string.ok) to { failure = null })
    }
}
