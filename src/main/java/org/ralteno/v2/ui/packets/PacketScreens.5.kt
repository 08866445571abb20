package org.ralteno.v2.ui.packets

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.core.Chat
import org.ralteno.v2.core.Message
import org.ralteno.v2.core.Packet
import org.ralteno.v2.core.RalteNoAccount

// State accessors and actions used by the transfer info screen.

private fun isClaiming(claiming: MutableState<Boolean>) = claiming.value
private fun setClaiming(claiming: MutableState<Boolean>, value: Boolean) { claiming.value = value }

private fun failureText(failure: MutableState<String?>) = failure.value
private fun setFailure(failure: MutableState<String?>, value: String?) { failure.value = value }
private fun messageChat(account: RalteNoAccount, m: Message) = account.chat(m.chatId)
private val State<Chat?>.chat get() = value

private fun claimTransfer(
    msgId: Int,
    scope: CoroutineScope,
    claiming: MutableState<Boolean>,
    account: RalteNoAccount,
    context: Context,
    p: Packet,
    failure: MutableState<String?>,
) {
    // Set before launching, so the flag is already true when this call returns, ahead of any
    // suspension inside the coroutine.
    setClaiming(claiming, true)
    Logx.i("claim transfer $msgId")
    scope.launch {
        val file = runCatching { account.receiveTransfer(context, msgId) }.getOrElse {
            // An exception with no message shows the fixed text "Transfer failed", and the file is
            // not opened.
            setFailure(failure, "${it.message ?: "Transfer failed"}")
            return@launch
        }
        // Reached only when receiveTransfer returned normally, and cleared before the file is
        // opened.
        setClaiming(claiming, false)
        openFile(p, file)
    }
}

@Composable
private fun InfoRow(
    label: String,
    value: String,
    labelColor: Color,
    valueColor: Color,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = labelColor, fontSize = 14.sp)
        Spacer(modifier = Modifier.width(16.dp))
        // weight(1f) gives the value all the width left after the label and the 16dp gap, so a
        // long value wraps inside that space, aligned to the end edge.
        Text(
            value,
            color = valueColor,
            fontSize = 14.sp,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}
