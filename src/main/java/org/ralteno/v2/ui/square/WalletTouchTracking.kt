package org.ralteno.v2.ui.square

import android.os.SystemClock
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tracks touches without consuming them (Initial pass): records the last
 *  touch time and the number of pressed pointers on the wallet. */
internal suspend fun PointerInputScope.trackWalletTouches(wallet: DappWallet) {
    awaitPointerEventScope {
        // The loop ends only when the pointer-input coroutine is cancelled.
        while (true) {
            // The Initial pass sees events before children and consumes nothing, so the web
            // content still gets every touch.
            val e = awaitPointerEvent(PointerEventPass.Initial)
            wallet.lastTouch = SystemClock.uptimeMillis()
            // Falls back to 0 once the last pointer is lifted.
            wallet.activePointers = e.changes.count { it.pressed }
        }
    }
}
