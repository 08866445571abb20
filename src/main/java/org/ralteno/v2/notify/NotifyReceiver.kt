/*
 * Forwards each received broadcast to Notifier in a coroutine, but only after RalteNo.awaitReady
 * returns.
 */
package org.ralteno.v2.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch
import org.ralteno.v2.RalteNo

class NotifyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast open until Notifier calls the finish callback.
        val pending = goAsync()
        RalteNo.scope.launch {
            RalteNo.awaitReady()
            Notifier.handle(context, intent) { pending.finish() }
        }
    }
}
