/*
 * Drives the media editor in Robolectric with native graphics and a fixed 411x891dp screen, so
 * bitmaps are really drawn and the on-screen geometry can be computed. The first test loads a
 * 400x200 blue PNG, crops and rotates it, draws a marker stroke and a text, and adds a caption. It
 * takes the path and caption from the send callback and hands them to sendMedia the way a chat
 * would. The peer's copy must be an image with a trimmed caption, changed bytes, portrait and
 * smaller, with at least one light pixel. The second test feeds a missing file and expects an
 * error toast, an enabled send button and no callback.
 */
package org.ralteno.v2.ui.editor

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.R
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.ui.media.ChatFixture
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MediaSendTest {
    /**
     * Hosts an empty ComponentActivity. Each test sets MediaSendScreen as its content.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private fun s(id: Int) = rule.activity.getString(id)
    /**
     * Converts dp to pixels at the test density, so the offsets below match the layout's dp
     * values.
     */
    private fun px(dp: Int) = with(rule.density) { dp.dp.toPx() }

    @Test
    fun croppedRotatedDrawnAndLabelledImageIsExportedAndSentToTheChat() {
        val f = ChatFixture.create()
        // 400x200, twice as wide as it is tall, so the rotation check can tell orientation apart
        // by width and height.
        val input = ChatFixture.png(File(rule.activity.cacheDir, "pick.png"), 400, 200) { _, _ -> Color.BLUE }
        var sent: Pair<String, String>? = null
        rule.setContent { MediaSendScreen(Uri.fromFile(input), false, { path, caption -> sent = path to caption }, {}) }
        // Waits up to 10 seconds until the crop control exists before touching the editor.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(s(R.string.editor_crop)).fetchSemanticsNodes().isNotEmpty() }

        // Crop: pull the top-left corner of the framed picture in, then rotate.
        rule.onNodeWithContentDescription(s(R.string.editor_crop)).performClick()
        // The picture area's top is estimated as 26dp below the rotate button's centre.
        val top = rule.onNodeWithContentDescription(s(R.string.editor_rotate)).fetchSemanticsNode().boundsInRoot.center.y + px(26)
        // The first text field is the caption. The picture area ends 8dp above it.
        val bottom = rule.onAllNodes(hasSetTextAction())[0].fetchSemanticsNode().boundsInRoot.top - px(8)
        val width = rule.onRoot().fetchSemanticsNode().size.width.toFloat()
        val pad = px(28)
        // Scale that fits 400x200 inside the area less pad on every side. Thinking in dp, width
        // 411 gives (411-56)/400 = 0.8875. With an area 500 tall the height gives (500-56)/200 =
        // 2.22, so k is 0.8875 and the picture is 355 by 177.5.
        val k = min((width - 2 * pad) / 400f, (bottom - top - 2 * pad) / 200f)
        // Top-left of the centred picture. With the figures above it is x = (411-355)/2 = 28,
        // exactly pad, and y = top plus half the unused height.
        val corner = Offset((width - 400f * k) / 2f, top + (bottom - top - 200f * k) / 2f)
        // Dragging that corner 60dp right and 40dp down pulls the crop frame in from the left and
        // the top.
        rule.onRoot().performTouchInput { swipe(corner, corner + Offset(px(60), px(40)), 300) }
        rule.onNodeWithContentDescription(s(R.string.editor_rotate)).performClick()
        rule.onNodeWithContentDescription(s(R.string.editor_crop)).performClick()

        // A marker stroke across the middle, then a text.
        rule.onNodeWithContentDescription(s(R.string.editor_brush_marker)).performClick()
        // A horizontal stroke at mid height, from 30% to 70% of the width, lands inside the
        // picture whatever its exact scale.
        val middle = (top + bottom) / 2f
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.3f, middle), Offset(width * 0.7f, middle), 300) }
        rule.onNodeWithContentDescription(s(R.string.editor_add_text)).performClick()
        // Index 1 is the new text overlay's field, since index 0 is still the caption.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Hi")
        rule.onNodeWithText(s(R.string.done)).performClick()

        // The leading and trailing spaces are expected to be gone in the peer's message.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(" holiday ")
        rule.onNodeWithContentDescription(s(R.string.menu_send)).performClick()
        rule.waitUntil(10_000) { sent != null }
        val (path, caption) = sent!!
        // What the chat does with the editor's result.
        runBlocking { f.me.sendMedia(f.chat, MessageKind.Image, path, caption, null, null) }

        val got = f.peer.messages(f.peerChat, null, 10).last()
        assertEquals(MessageKind.Image, got.kind)
        assertEquals("holiday", got.text)
        // Different bytes show the editor wrote a new file instead of passing the input through.
        assertNotEquals(input.readBytes().toList(), File(got.file!!).readBytes().toList())
        val out = BitmapFactory.decodeFile(got.file)
        // The 400x200 landscape input can only become taller than wide through the rotation.
        assertTrue("rotated: ${out.width}x${out.height}", out.width < out.height)
        // Compared with the rotated full size of 200x400, both sides must have shrunk from the
        // crop.
        assertTrue("cropped: ${out.width}x${out.height}", out.width < 200 && out.height < 400)
        // Samples every second pixel in each direction. Pure blue has red and green at 0, so a
        // pixel with both above 200 can only come from the stroke or the text.
        val white = (0 until out.width step 2).any { x ->
            (0 until out.height step 2).any { y -> out.getPixel(x, y).let { Color.red(it) > 200 && Color.green(it) > 200 } }
        }
        assertTrue("stroke or text drawn", white)
    }

    @Test
    fun failedExportLeavesTheScreenReadyToSendAgain() {
        var sent = false
        // This file is never written, so exporting it must fail.
        val missing = Uri.fromFile(File(rule.activity.cacheDir, "gone.mp4"))
        rule.setContent { MediaSendScreen(missing, true, { _, _ -> sent = true }, {}) }

        rule.onNodeWithContentDescription(s(R.string.menu_send)).performClick()
        // Up to 10 seconds for the failure to surface as the error toast.
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == s(R.string.error) }
        // Lets the UI settle after the failure before its button state is checked.
        rule.waitForIdle()

        rule.onNodeWithContentDescription(s(R.string.menu_send)).assertIsEnabled()
        // The send callback must not run for a failed export.
        assertFalse(sent)
    }
}
