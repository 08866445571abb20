/*
 * Converts voice clips between mono float samples and AAC in an MPEG-4 file, using the platform
 * MediaCodec. decode pulls the first audio track through MediaExtractor into a decoder and gathers
 * its PCM output. encode packs the samples as 16-bit PCM, feeds an AAC encoder and hands the
 * encoded output to MediaMuxer. Both run through pump, which alternates feeding input and draining
 * output until end of stream.
 */
package org.ralteno.v2.ui.voice

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

/** Voice clips as AAC in an MPEG-4 file (.m4a), to and from mono samples in -1..1 at [RATE]. */
object VoiceCodec {
    /**
     * encode always writes at this rate; decode does not resample, so its samples come at the
     * file's own rate.
     */
    const val RATE = 22050
    /**
     * Each dequeue in pump waits up to 10 ms before trying again on the next loop.
     */
    private const val TIMEOUT_US = 10_000L

    /** The first audio track of [file] as samples; throws when the file has none or doesn't decode. */
    fun decode(file: File): FloatArray {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.path)
            // first throws NoSuchElementException when no track's MIME starts with audio/, which
            // is how a file without audio fails here.
            val track = (0 until extractor.trackCount)
                .first { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            val pcm = ByteArrayOutputStream()
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                // fill returns null once readSampleData goes negative, which ends the input;
                // advance runs only after a successful read.
                pump(
                    codec,
                    fill = { buf ->
                        val n = extractor.readSampleData(buf, 0)
                        if (n < 0) null else (n to extractor.sampleTime).also { extractor.advance() }
                    },
                    onFormat = {},
                    drain = { buf, info -> ByteArray(info.size).also { buf.get(it) }.let { pcm.write(it) } },
                )
            } finally {
                // The decoder is released even when pump throws, and the extractor is released by
                // the outer finally.
                codec.release()
            }
            // Decoder output is read as 16-bit little-endian PCM; dividing by 32768 maps -32768 to
            // -1.0 and 16384 to 0.5.
            val shorts = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            return FloatArray(shorts.remaining()) { shorts.get(it) / 32768f }
        } finally {
            extractor.release()
        }
    }

    /** Writes [samples] to [file] as a mono AAC-LC track. */
    fun encode(samples: FloatArray, file: File) {
        val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Clamping before scaling keeps, for example, 1.5 at 32767; without it 49150 would wrap to
        // a negative Short.
        samples.forEach { pcm.putShort((it.coerceIn(-1f, 1f) * 32767f).toInt().toShort()) }
        // flip sets position 0 and a limit at the written bytes, so fill reads from the first
        // sample.
        pcm.flip()
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 32_000)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            // Stays -1 until the encoder reports its output format; the muxer can't take samples
            // before addTrack and start.
            var track = -1
            pump(
                codec,
                fill = { buf ->
                    if (!pcm.hasRemaining()) {
                        null
                    } else {
                        // Whole 16-bit samples only; the time stamp is the first sample's.
                        val n = min(buf.remaining(), pcm.remaining()) and 1.inv()
                        // Example: byte position 44100 is sample 22050, giving 1,000,000 µs;
                        // multiplying before dividing keeps sub-second precision.
                        val us = pcm.position() / 2 * 1_000_000L / RATE
                        buf.put(pcm.array(), pcm.position(), n)
                        pcm.position(pcm.position() + n)
                        n to us
                    }
                },
                onFormat = { track = muxer.addTrack(it); muxer.start() },
                drain = { buf, info -> muxer.writeSampleData(track, buf, info) },
            )
            // Reached only after pump returns at end of stream; the finally releases both objects
            // even on failure.
            muxer.stop()
        } finally {
            codec.release()
            muxer.release()
        }
    }

    /**
     * Runs [codec] synchronously to the end of stream: [fill] puts the next input into a buffer
     * and gives its size and time in µs, or null at the end; [drain] gets each output buffer.
     */
    private fun pump(
        codec: MediaCodec,
        fill: (ByteBuffer) -> Pair<Int, Long>?,
        onFormat: (MediaFormat) -> Unit,
        drain: (ByteBuffer, MediaCodec.BufferInfo) -> Unit,
    ) {
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        while (true) {
            if (!inputDone) {
                val i = codec.dequeueInputBuffer(TIMEOUT_US)
                if (i >= 0) {
                    val next = fill(codec.getInputBuffer(i)!!)
                    inputDone = next == null
                    val flags = if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                    // When fill returns null, an empty buffer goes in with the end-of-stream flag,
                    // and no more input is dequeued.
                    codec.queueInputBuffer(i, 0, next?.first ?: 0, next?.second ?: 0L, flags)
                }
            }
            val o = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A format change carries no buffer; encode adds the muxer track here before any
                // output arrives, and decode ignores it.
                onFormat(codec.outputFormat)
            } else if (o >= 0) {
                // Empty and codec-config buffers are released without reaching drain.
                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) drain(codec.getOutputBuffer(o)!!, info)
                codec.releaseOutputBuffer(o, false)
                // Returns only once the end-of-stream output buffer is released; other negative
                // codes just loop again.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
    }
}
