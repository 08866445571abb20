package org.ralteno.v2.ui.packets

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.core.Packet
import org.ralteno.v2.core.PacketState
import org.ralteno.v2.core.RalteNoAccount

@Composable
private fun RefundAction(
    p: Packet,
    msgId: Int,
    account: RalteNoAccount,
) {
    val context = LocalContext.current
    // Returning before the remember calls means that when this check flips to false, the dialog,
    // busy and failure state are dropped and start fresh if the action shows again.
    if (!showRefundAction(p)) return

    val scope = rememberCoroutineScope()
    val ask = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Holds the message from a failed refund, shown under the button.
    val failure = remember { mutableStateOf("") }

    TapeDivider()
    TextButton(
        onClick = { setRefundAsk(ask, true) },
        enabled = !refundBusyValue(busy),
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.error,
        ),
    ) {
        Text(stringResource(R.string.v2_refund_action_btn))
    }
    // An empty or blank failure means nothing is shown.
    if (refundFailureValue(failure).isNotBlank()) {
        Text(
            text = refundFailureValue(failure),
            color = MaterialTheme.colorScheme.error,
            fontSize = 13.sp,
        )
    }

    if (refundAskValue(ask)) {
        CocoConfirmDialog(
            title = stringResource(R.string.v2_refund_confirm_dialog),
            confirmLabel = stringResource(R.string.cancel_dialog),
            onConfirm = { refundActionClick(msgId, scope, ask, busy, account, context, failure) },
            onDismiss = { setRefundAsk(ask, false) },
            dismissLabel = null,
            confirmVariant = "outline",
        )
    }
}

private fun refundAskValue(ask: MutableState<Boolean>): Boolean = ask.value
private fun setRefundAsk(ask: MutableState<Boolean>, value: Boolean) { ask.value = value }
private fun refundBusyValue(b: MutableState<Boolean>): Boolean = b.value
private fun setRefundBusy(b: MutableState<Boolean>, value: Boolean) { b.value = value }
private fun refundFailureValue(f: MutableState<String>): String = f.value
private fun setRefundFailure(f: MutableState<String>, value: String) { f.value = value }

// Closes the confirmation, marks the action busy and starts the refund in the background.
private fun refundActionClick(
    msgId: Int,
    scope: CoroutineScope,
    ask: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    account: RalteNoAccount,
    context: Context,
    failure: MutableState<String>,
) {
    // The dialog is closed and the button disabled before the launch, so a second tap cannot start
    // another refund while this one runs.
    setRefundAsk(ask, false)
    setRefundBusy(busy, true)
    Logx.i("refund packet $msgId")
    // The scope comes from rememberCoroutineScope, so the refund is cancelled if this action
    // leaves the composition before it finishes.
    scope.launch {
        refundPacket(account, msgId, context, failure, busy)
    }
}

@Composable
private fun ExpiryLine(p: Packet, color: Color) {
    // The expiry line appears only for open packets that have an expiry time.
    val expires = p.status.expiresAt ?: return
    if (p.status.state != PacketState.Open) return
    Text(
        text = stringResource(R.string.v2_expires_at, dateTime(expires)),
        color = color,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}
