/*
 * Compose tests of VoiceRecorderLayer with Robolectric shadows standing in for the microphone, the
 * media extractor and the player. feed() grants the record permission, serves a tone of the given
 * length to AudioRecord, and hosts the layer with a callback that stores the sent path and
 * duration in voice. hold() presses the mic until the timer shows a given text, then releases. One
 * test records 2.5 s, applies the robot effect, plays it and sends it; the other checks that a
 * half-second clip leaves nothing behind.
 */
package org.ralteno.v2.ui.voice

import android.Manifest
import android.media.MediaFormat
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.R
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.ui.media.ChatFixture
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class VoiceMessageTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Stays null until the layer hands over a clip; it holds the path and the duration in
     * milliseconds.
     */
    private var voice: Pair<String, Long>? = null

    /** The microphone gives [ms] of a 440 Hz tone, then nothing. */
    private fun feed(ms: Int) {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Holds RATE × ms / 1000 samples of a 440 Hz sine at amplitude 8000, so 2,500 ms gives 2.5
        // × RATE samples.
        val tone = ShortArray(VoiceCodec.RATE * ms / 1000) { (sin(2 * PI * 440 * it / VoiceCodec.RATE) * 8000).toInt().toShort() }
        var pos = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Once the tone is used up, n is 0, and the 5 ms sleep keeps the reading
                    // thread from spinning while it gets zero samples.
                    val n = min(size, tone.size - pos)
                    if (n == 0) Thread.sleep(5)
                    tone.copyInto(data, offset, pos, pos + n)
                    pos += n
                    return n
                }
            }
        }
        // The mic is placed at the top left of a Box, which is why hold presses at 24 dp, 24 dp.
        rule.setContent { VoiceRecorderLayer(true, { path, ms -> voice = path to ms }) { mic -> Box { mic() } } }
    }

    /** Holds the mic until the timer reads [timer], then lets go. */
    private fun hold(timer: String) {
        val mic = with(rule.density) { Offset(24.dp.toPx(), 24.dp.toPx()) }
        rule.onRoot().performTouchInput { down(mic) }
        // The timer text shows that recording has reached that length before the touch is
        // released.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(timer).fetchSemanticsNodes().isNotEmpty() }
        rule.onRoot().performTouchInput { up() }
    }

    @Test
    fun recordingWithAnEffectIsSentWithItsDurationAndPlays() {
        val f = ChatFixture.create()
        feed(2_500)
        hold("00:02.5")
        val title = rule.activity.getString(R.string.voice_effect_title)
        rule.waitUntil(10_000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }

        // The extractor of the platform reads the file the recorder wrote.
        val recording = File(rule.activity.cacheDir, "outgoing").listFiles()!!.single { it.name.startsWith("voice-") }
        // The shadow extractor reads only registered data, so the recorded bytes are registered
        // under the file's path as an AAC track at RATE with one channel.
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(recording.path),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, VoiceCodec.RATE, 1),
            recording.readBytes(),
        )
        // The effect's output sits next to the original, with ".m4a" replaced by "-robot.m4a".
        val robot = File(recording.path.removeSuffix(".m4a") + "-robot.m4a")
        // Gives the shadow player a 2,500 ms duration for the robot file, so playback can end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(robot.path), ShadowMediaPlayer.MediaInfo(2_500, 0))
        // The play control is clickable and has neither text nor a Selected property, which sets
        // it apart from text buttons and selectable nodes.
        val play = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.Selected)
        rule.onNodeWithText(rule.activity.getString(R.string.voice_effect_robot)).performClick()
        // The player comes back once the effect is rendered.
        rule.waitUntil(10_000) { rule.onAllNodes(play).fetchSemanticsNodes().isNotEmpty() }
        // The rendered effect must differ byte for byte from the recording.
        assertNotEquals(recording.readBytes().toList(), robot.readBytes().toList())

        rule.onNode(play).performClick()
        assertTrue(AudioPlayback.playing)
        assertEquals(robot.path, AudioPlayback.path)
        // Advancing 3 s passes the 2,500 ms duration, so playback has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(AudioPlayback.playing)

        rule.onNodeWithText(rule.activity.getString(R.string.menu_send)).performClick()
        rule.waitForIdle()
        val (path, ms) = voice!!
        assertEquals(robot.path, path)
        assertEquals(3_000L, ms)
        // What the chat does with the layer's result.
        runBlocking { f.me.sendMedia(f.chat, MessageKind.Voice, path, "", null, ms.toInt()) }
        val got = f.peer.messages(f.peerChat, null, 10).last()
        assertEquals(MessageKind.Voice, got.kind)
        assertEquals(3_000L, got.durationMs)
        // After the robot version is sent, the original recording no longer exists.
        assertFalse("the unsent original is deleted", recording.exists())
    }

    @Test
    fun clipShorterThanASecondIsDropped() {
        feed(500)
        hold("00:00.5")
        // The timer's disappearance marks the end of recording.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("00:00.5").fetchSemanticsNodes().isEmpty() }
        // The sleep and idle let any background handling of the short clip finish before the
        // checks.
        Thread.sleep(200)
        rule.waitForIdle()

        assertTrue(rule.onAllNodesWithText(rule.activity.getString(R.string.voice_effect_title)).fetchSemanticsNodes().isEmpty())
        // The outgoing folder is either missing or empty.
        assertNull(File(rule.activity.cacheDir, "outgoing").listFiles()?.firstOrNull())
        assertNull(voice)
    }
}
