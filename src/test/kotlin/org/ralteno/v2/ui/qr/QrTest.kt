/*
 * Tests the QR screen in both directions, and also the paste path. The code it draws must decode
 * back to the account's invite link. A synthetic camera frame carrying another account's invite
 * must lead to a chat with that account. A pasted proxy link must be offered and then added.
 * Native graphics mode makes drawing the window into a bitmap give real pixels, which decoding
 * needs. For the camera test, Robolectric is given the permission and camera 0, the ScannerView is
 * found in the window, and it is fed an NV21 frame sized to the camera's preview.
 */
package org.ralteno.v2.ui.qr

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.R
import org.ralteno.v2.RalteNo
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.await
import org.ralteno.v2.ui.awaitCore
import org.ralteno.v2.ui.clickable
import org.ralteno.v2.ui.context
import org.ralteno.v2.ui.host
import org.ralteno.v2.ui.newAccount
import org.ralteno.v2.ui.str
import org.ralteno.v2.ui.waitFor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Before fun start() {
        awaitCore()
    }

    @Test fun myQrCodeDecodesBackToMyInviteLink() {
        newAccount("Alice")
        rule.host(Screen.Qr)
        val link = RalteNo.account!!.inviteLink()
        // What the screen shows, as a picked image would hold it, once the link has loaded.
        val screen = rule.activity.window.decorView
        val file = File(context.cacheDir, "screen.png")
        // Each try redraws the window and rewrites the PNG, since early frames may not hold a code
        // yet.
        rule.await {
            val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            decodeImage(context, Uri.fromFile(file)) == link
        }
        // The tab label is drawn upper-cased, so the match uses the upper-cased string.
        rule.onNodeWithText(str(R.string.link).uppercase()).performScrollTo().performClick()
        rule.onNodeWithText(link).assertExists()
    }

    @Test fun aCameraFrameWithAnotherAccountsInviteOpensItsChat() {
        // Bob is created without becoming active; Alice, made next, is the account that scans.
        val bob = newAccount("Bob", activate = false)
        val bobLink = RalteNo.core.account(bob).inviteLink()
        newAccount("Alice")
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val nav = rule.host(Screen.ChatList, Screen.Qr)
        rule.onNodeWithText(str(R.string.qrscan_title).uppercase()).performClick()
        // Lets the scanner view attach and open its camera before the view tree is searched.
        rule.waitForIdle()
        val camera = rule.activity.window.decorView.scanner()!!.camera!!
        // The frame is built at the preview size the camera reports, so its rows line up with what
        // the scanner expects.
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(frame(bobLink, size.width, size.height))
        rule.waitFor(hasText(str(R.string.ask_start_chat_with, "Bob")))
        rule.onNodeWithText(str(R.string.ok)).performClick()
        rule.await { nav.top is Screen.Chat }
        // The chat takes the QR screen's place.
        assertEquals(2, nav.stack.size)
        assertEquals("Bob", RalteNo.account!!.chat((nav.top as Screen.Chat).id).name)
    }

    @Test fun aPastedProxyLinkIsAddedAfterAsking() {
        newAccount("Alice")
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText(null, "socks5://proxy.example.org:1080"))
        rule.host(Screen.Qr)
        // The second clickable node reveals the paste entry.
        rule.clickable(1).performClick()
        rule.onNodeWithText(str(R.string.paste_from_clipboard)).performClick()
        // The confirmation names the proxy's host before anything is added.
        rule.onNodeWithText(str(R.string.proxy_use_proxy_confirm, "proxy.example.org")).assertExists()
        rule.onNodeWithText(str(R.string.proxy_use_proxy)).performClick()
        assertEquals(listOf("proxy.example.org"), RalteNo.proxy.value.proxies.map { it.host })
    }

    /**
     * Depth-first search of the view tree that returns the first ScannerView it meets, or null.
     */
    private fun View.scanner(): ScannerView? =
        this as? ScannerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.scanner() }

    /** An NV21 preview frame showing the QR code of [text] on white. */
    private fun frame(text: String, width: Int, height: Int): ByteArray {
        val qr = qrBitmap(text)
        // Integer scale that fits the code into the shorter side. For example, a 640 by 480
        // preview and a 50-pixel code give 9, so the code covers 450 by 450 from the top-left
        // corner.
        val scale = minOf(width, height) / qr.width
        // NV21 holds a width by height luma plane followed by interleaved chroma at half
        // resolution, so the array is one and a half times the pixel count; 128 is neutral chroma
        // and stays as that part's fill.
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            // Only luma is written: black code pixels become 0, and everything else becomes 255
            // white, including the area past the code.
            val dark = x / scale < qr.width && y / scale < qr.height && qr.getPixel(x / scale, y / scale) == Color.BLACK
            frame[y * width + x] = if (dark) 0 else 255.toByte()
        }
        return frame
    }
}
