package org.ralteno.v2.ui.media

import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.runBlocking
import org.ralteno.v2.RalteNo
import org.ralteno.v2.core.RalteNoAccount
import org.ralteno.v2.ui.awaitCore

/**
 * Two fresh accounts of the app's core, the active [me] and a [peer], with their chat on each
 * side ([chat] for me, [peerChat] for the peer).
 */
class ChatFixture private constructor(
    val me: RalteNoAccount,
    val peer: RalteNoAccount,
    val chat: Int,
    val peerChat: Int,
) {
    companion object {
        fun create(): ChatFixture = runBlocking {
            val core = awaitCore()
            val peerId = core.addAccount(core.generateMnemonic(), core.nodes().first())
            val meId = core.addAccount(core.generateMnemonic(), core.nodes().first())
            val peer = core.account(peerId).apply { setProfile("Peer", null) }
            RalteNo.activate(peerId)
            RalteNo.activate(meId)
            val me = core.account(meId).apply { setProfile("Me", null) }
            val chat = me.acceptInvite(peer.inviteLink())
            ChatFixture(me, peer, chat, peer.chats(null).single { !it.isSelf && !it.isDevice }.id)
        }

        /** A PNG of [w]x[h] filled by [color] (x, y) -> ARGB, written to [file]. */
        fun png(file: File, w: Int, h: Int, color: (Int, Int) -> Int): File {
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            for (y in 0 until h) for (x in 0 until w) b.setPixel(x, y, color(x, y))
            file.parentFile?.mkdirs()
            file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return file
        }
    }
}
