package org.ralteno.v2.ui.chat

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException
import org.ralteno.v2.Logx
import org.ralteno.v2.Prefs
import org.ralteno.v2.R
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.notify.Notifier
import org.ralteno.v2.ui.common.toast

/**
 * Sends [body] to [chatId], optionally as a reply; plays the in-chat sound
 * on success and shows a toast on failure.
 */
internal class SendTextLambda(
    private val account: RalteNoAccount,
    private val chatId: Int,
    private val body: String,
    private val reply: Int?,
    private val context: Context,
) {
    suspend operator fun invoke() {
        // runCatching also catches cancellation; a cancelled send is passed on, not reported.
        runCatching {
            account.sendText(chatId, body, reply)
        }.onSuccess { sent ->
            Logx.d("sent msg=$sent chat=$chatId")
            if (Prefs.inChatSounds) {
                Notifier.play(context, false)
            }
        }.onFailure { e ->
            if (e is CancellationException) throw e
            Logx.e("send failed chat=$chatId", e)
            // Uses the generic error string when the exception has no message.
            toast(context, e.message ?: context.getString(R.string.error))
        }
    }
}
