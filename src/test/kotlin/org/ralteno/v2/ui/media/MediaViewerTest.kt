/*
 * Tests the media grid and the full-screen viewer with native graphics, so pixels drawn on screen
 * can be read back. The grid test sends three media files with distinct times, opens the newest
 * from the grid and deletes it through the viewer. The zoom test pinches and pans a blue picture
 * with a red centre and reads single pixels to prove the scale and pan limits. The share test
 * follows the viewer's chooser intent to a FileProvider uri and reads the bytes back. The provider
 * test checks which paths under filesDir it serves and which it refuses with
 * FileNotFoundException.
 */
package org.ralteno.v2.ui.media

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.R
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.ui.LocalNav
import org.ralteno.v2.ui.Navigator
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.profile.AllMediaScreen
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Opaque colours as ARGB ints. The literals exceed Int's range, so they are written as Long and
 * converted.
 */
private const val BLUE = 0xFF0000FF.toInt()
private const val RED = 0xFFFF0000.toInt()

/**
 * Native graphics mode makes draw() and getPixel in pixel() return real colours.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaViewerTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    // The kinds counted as gallery media when the remaining messages are checked.
    private val gallery = listOf(MessageKind.Image, MessageKind.Gif, MessageKind.Video)

    @Before
    fun forgetFileProviderRoots() {
        // FileProvider keeps the roots of the first test's data folder in a static cache.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun gridShowsTheChatMediaNewestFirstAndTheViewerDeletesTheOpenedOne() {
        val f = ChatFixture.create()
        val dir = rule.activity.cacheDir
        val sent = runBlocking {
            listOf(
                ChatFixture.png(File(dir, "a.png"), 8, 8) { _, _ -> RED } to MessageKind.Image,
                ChatFixture.png(File(dir, "b.png"), 8, 8) { _, _ -> BLUE } to MessageKind.Image,
                File(dir, "c.mp4").apply { writeBytes(ByteArray(64)) } to MessageKind.Video,
            ).map { (file, kind) ->
                Thread.sleep(5) // distinct send times
                // The values sendMedia returns, in send order: red image, blue image, video.
                f.me.sendMedia(f.chat, kind, file.path, "", null, null)
            }
        }
        rule.setContent {
            // The grid needs a Navigator in LocalNav. AllMedia as its only entry is enough here.
            CompositionLocalProvider(LocalNav provides Navigator(listOf(Screen.AllMedia))) { AllMediaScreen() }
        }
        // Grid cells are clickable nodes inside a scrollable container, which leaves out the
        // toolbar icons.
        val cells = hasClickAction() and hasAnyAncestor(hasScrollAction())
        rule.waitUntil(10_000) { rule.onAllNodes(cells).fetchSemanticsNodes().size == 3 }
        // Files sent moments ago fall under the "this week" heading.
        rule.onNodeWithText(rule.activity.getString(R.string.this_week)).assertExists()

        // With newest first, cell 0 is the video sent last.
        rule.onAllNodes(cells)[0].performClick()
        // The last toolbar button leads to delete.
        toolbarButtons().last().performClick()
        rule.onNodeWithText(rule.activity.getString(R.string.delete)).performClick()

        // The two images sent first remain, so the cell opened and deleted was the newest one.
        rule.waitUntil(10_000) { f.me.mediaMessages(f.chat, gallery).map { it.id }.sorted() == sent.take(2).sorted() }
    }

    @Test
    fun viewerZoomStaysWithinTheScaleAndPanBounds() {
        // Blue with a red square in the middle tenth: zoom 5 shows the middle fifth, so the edges
        // stay blue; a larger zoom would fill the view with red.
        val file = ChatFixture.png(File(rule.activity.cacheDir, "outgoing/zoom.png"), 100, 100) { x, y ->
            if (x in 45..54 && y in 45..54) RED else BLUE
        }
        rule.setContent { MediaViewerScreen(listOf(MediaItem(1, file.path, "image/png", "Me", 0L)), 0, null) {} }
        // The root's centre, in root pixels, as pixel() expects.
        val c = rule.onRoot().fetchSemanticsNode().boundsInRoot.center
        // Two pixels in from the left edge at mid height. The square picture fits the width, so at
        // scale 1 this pixel is part of the image.
        val edge = Offset(2f, c.y)
        // Waits until the picture has drawn and shows red in the centre.
        rule.waitUntil(10_000) { pixel(c) == RED }

        // The fingers close from 300 to 10 pixels apart. If the zoom fell below 1, the picture
        // would shrink away from the edge point.
        rule.onRoot().performTouchInput { pinch(c - Offset(150f, 0f), c - Offset(5f, 0f), c + Offset(150f, 0f), c + Offset(5f, 0f)) }
        rule.waitForIdle()
        assertEquals("no zoom below 1", BLUE, pixel(edge))

        // The fingers spread from 10 to 300 pixels, a factor of 30. Only the limit of 5 keeps the
        // edge blue.
        rule.onRoot().performTouchInput { pinch(c - Offset(5f, 0f), c - Offset(150f, 0f), c + Offset(5f, 0f), c + Offset(150f, 0f)) }
        rule.waitForIdle()
        assertEquals(RED, pixel(c))
        assertEquals("no zoom above 5", BLUE, pixel(edge))

        // A 3000-pixel drag would move the picture's blue left border far past the view, and it
        // stops at the view edge instead.
        rule.onRoot().performTouchInput { swipe(c, c + Offset(3000f, 0f)) }
        rule.waitForIdle()
        assertEquals("the image edge stops at the view edge", BLUE, pixel(edge))
    }

    @Test
    fun viewerSharesTheFileAsASharedFileProviderUri() {
        // Kept under outgoing in the cache, a folder the shared provider serves.
        val file = ChatFixture.png(File(rule.activity.cacheDir, "outgoing/share.png"), 4, 4) { _, _ -> BLUE }
        rule.setContent { MediaViewerScreen(listOf(MediaItem(1, file.path, "image/png", "Me", 0L)), 0, null) {} }

        // Toolbar: back, share, save.
        toolbarButtons()[1].performClick()

        // The viewer starts a chooser, and the SEND intent sits inside it as EXTRA_INTENT.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${rule.activity.packageName}.files", uri.authority)
        // Reading the uri through the resolver must return the original file's bytes.
        assertArrayEquals(file.readBytes(), rule.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun sharedFileProviderServesOnlyBlobAndOutgoingFiles() {
        val files = rule.activity.filesDir
        // The file the provider should serve, under an account's blobs folder.
        val blob = File(files, "accounts/1/blobs/a.bin").apply { parentFile!!.mkdirs(); writeText("blob") }
        // A file beside blobs that must not be reachable.
        File(files, "accounts/1/keys.bin").writeText("secret")
        val base = "content://${rule.activity.packageName}.files"
        val resolver = rule.activity.contentResolver

        assertEquals("blob", resolver.openInputStream(Uri.parse("$base/accounts/1/blobs/a.bin"))!!.use { String(it.readBytes()) })
        // Serving a file must leave it in place.
        assertTrue(blob.exists())
        // A file outside blobs, a path whose account folder is x, and a path that climbs out of
        // outgoing with "..".
        for (path in listOf("accounts/1/keys.bin", "accounts/x/blobs/a.bin", "outgoing/../../files/accounts/1/keys.bin")) {
            // close() runs only if the open succeeded. Any exception is kept, and a successful
            // open leaves null, which fails the check below.
            val refused = runCatching { resolver.openInputStream(Uri.parse("$base/$path"))!!.close() }.exceptionOrNull()
            assertTrue("$path refused", refused is FileNotFoundException)
        }
    }

    /** The viewer's toolbar buttons, left to right: the largest row of icon buttons. */
    private fun toolbarButtons() = rule.onAllNodes(hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        .fetchSemanticsNodes().groupBy { it.boundsInRoot.top }.values.maxBy { it.size }
        .sortedBy { it.boundsInRoot.left }
        .map { node -> rule.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }) }

    // Draws the whole window into a bitmap and adds the compose root's window position, so offsets
    // in root coordinates map onto window pixels.
    private fun pixel(at: Offset): Int {
        val view = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val root = rule.onRoot().fetchSemanticsNode().let(SemanticsNode::positionInWindow)
        return shot.getPixel((root.x + at.x).toInt(), (root.y + at.y).toInt())
    }
}
