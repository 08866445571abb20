package org.ralteno.v2.ui.voice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import java.io.File
import kotlin.math.max
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.ui.common.toast

private const val MIN_MS = 1_000L

/** Idle; Holding while the finger keeps the mic pressed; Locked while recording hands-free. */
enum class Phase { Idle, Holding, Locked }

/**
 * Records the microphone as mono 16-bit PCM at [VoiceCodec.RATE] through AudioRecord. stop()
 * encodes the clip with [VoiceCodec] to an .m4a in the outgoing cache and offers it as [review];
 * clips shorter than MIN_MS are dropped.
 */
class VoiceRecorder(private val context: Context) {
    /** A finished clip waiting for the effect dialog; [ms] is its recorded length. */
    class Review(val file: File, val ms: Long)

    var phase by mutableStateOf(Phase.Idle)
        private set
    var review by mutableStateOf<Review?>(null)
    /** The finger's drag from the press point while holding, for the record circle. */
    var drag by mutableStateOf(Offset.Zero)

    private var take: Take? = null

    /** Starts recording; false when the microphone can't be opened. */
    fun start(): Boolean {
        val record = try {
            val min = AudioRecord.getMinBufferSize(VoiceCodec.RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            AudioRecord(
                MediaRecorder.AudioSource.MIC, VoiceCodec.RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, max(min, 4096),
            )
        } catch (e: Exception) {
            Logx.w("voice record open failed", e)
            return false
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            Logx.w("voice record not initialized")
            record.release()
            return false
        }
        record.startRecording()
        take = Take(record).also { it.start() }
        phase = Phase.Holding
        Logx.i("voice record start")
        return true
    }

    fun lock() {
        if (phase == Phase.Holding) phase = Phase.Locked
    }

    /** Length recorded so far, in milliseconds. */
    fun elapsed(): Long = take?.ms() ?: 0L

    /** Ends the recording and keeps it for review when it is long enough. */
    fun stop() = finish(keep = true)

    /** Ends the recording and drops it; does nothing when idle. */
    fun cancel() = finish(keep = false)

    private fun finish(keep: Boolean) {
        val t = take ?: return
        take = null
        phase = Phase.Idle
        drag = Offset.Zero
        t.end(keep)
    }

    /** Reads samples until ended, then frees the microphone and, when kept, encodes the clip. */
    private inner class Take(private val record: AudioRecord) : Thread("voice-record") {
        @Volatile private var running = true
        @Volatile private var keep = false
        @Volatile private var count = 0
        private var samples = ShortArray(VoiceCodec.RATE * 4)

        fun ms() = count * 1000L / VoiceCodec.RATE

        fun end(keep: Boolean) {
            this.keep = keep
            running = false
        }

        override fun run() {
            val buf = ShortArray(2048)
            while (running) {
                val n = record.read(buf, 0, buf.size)
                if (n < 0) break
                if (count + n > samples.size) samples = samples.copyOf(max(samples.size * 2, count + n))
                buf.copyInto(samples, count, 0, n)
                count += n
            }
            record.stop()
            record.release()
            val ms = ms()
            if (!keep || ms < MIN_MS) {
                Logx.i("voice record dropped ${ms}ms keep=$keep")
                return
            }
            val file = File(File(context.cacheDir, "outgoing").apply { mkdirs() }, "voice-${System.currentTimeMillis()}.m4a")
            try {
                VoiceCodec.encode(FloatArray(count) { samples[it] / 32768f }, file)
                Logx.i("voice record ${ms}ms -> ${file.name}")
                review = Review(file, ms)
            } catch (e: Exception) {
                Logx.w("voice encode failed", e)
                file.delete()
                toast(context, context.getString(R.string.chat_unable_to_record_audio))
            }
        }
    }
}
