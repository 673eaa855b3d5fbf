/*
 * Decodes a stream of AAC packets (16 kHz, mono) on its own thread and plays the resulting 16-bit
 * PCM through a streaming AudioTrack. offer timestamps each packet and queues it. The thread polls
 * the queue, feeds fresh packets to MediaCodec, drains every ready output buffer into the track,
 * and counts the samples written. close clears the running flag and the queue, then interrupts and
 * waits for the thread, which releases the track and decoder itself.
 */
package fi.zensavio.voice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class AudioDecoder(csd: ByteArray, private val error: (String) -> Unit) {
    private val running = AtomicBoolean(true)
    /**
     * Each entry pairs the enqueue time in elapsedRealtime milliseconds with the packet bytes.
     */
    private val queue = ArrayBlockingQueue<Pair<Long, ByteArray>>(10)
    private var track: AudioTrack? = null
    /**
     * Counts bytes divided by two, because samples are 16-bit mono: 2048 bytes add 1024. It is
     * written only by the playback thread.
     */
    @Volatile var decodedSamples: Long = 0
    private val thread = Thread({
        var decoder: MediaCodec? = null
        try {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1)
            format.setByteBuffer("csd-0", ByteBuffer.wrap(csd))
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4_096)
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            decoder.configure(format, null, null, 0)
            decoder.start()
            val output = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(16_000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(4_096, AudioTrack.getMinBufferSize(16_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            track = output
            output.play()
            val info = MediaCodec.BufferInfo()
            var pts = 0L
            while (running.get()) {
                // The 80 ms timeout lets the loop recheck running and drain output even when no
                // packets arrive.
                val next = queue.poll(80L, TimeUnit.MILLISECONDS)
                // Packets older than 500 ms are dropped instead of being played late.
                if (next != null && SystemClock.elapsedRealtime() - next.first < 500L) {
                    // Waits up to 10 ms for an input buffer. If none is free, this packet is
                    // skipped.
                    val input = decoder.dequeueInputBuffer(10_000)
                    if (input >= 0) {
                        decoder.getInputBuffer(input)!!.let { buffer -> buffer.clear(); buffer.put(next.second); decoder.queueInputBuffer(input, 0, next.second.size, pts, 0) }
                        // Adds 64 ms in microseconds per packet, which is one 1024-sample frame at
                        // 16 kHz.
                        pts += 64_000
                    }
                }
                while (running.get()) {
                    // A zero timeout keeps draining non-blocking. Any other negative index ends
                    // this pass.
                    val index = decoder.dequeueOutputBuffer(info, 0)
                    if (index < 0) {
                        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
                        break
                    }
                    val buffer = decoder.getOutputBuffer(index)!!
                    buffer.position(info.offset)
                    buffer.limit(info.offset + info.size)
                    val pcm = ByteArray(info.size)
                    buffer.get(pcm)
                    // Released before writing, because pcm already holds a copy of the data.
                    decoder.releaseOutputBuffer(index, false)
                    if (running.get()) output.write(pcm, 0, pcm.size).also { decodedSamples += pcm.size / 2L }
                }
            }
        } catch (e: Exception) {
            // Exceptions after close, such as those caused by the interrupt, are not reported.
            if (running.get()) error(e.message ?: "Äänen toisto keskeytyi.")
        } finally {
            runCatching { track?.stop() }
            track?.release()
            track = null
            runCatching { decoder?.stop() }
            decoder?.release()
        }
    }, "voice-playback")
    // When the queue is full the backlog is discarded so playback stays current.
    fun offer(data: ByteArray) { if (!queue.offer(SystemClock.elapsedRealtime() to data)) { queue.clear(); queue.offer(SystemClock.elapsedRealtime() to data) } }
    fun close() { running.set(false); queue.clear(); thread.interrupt(); runCatching { track?.pause(); track?.flush() }; thread.join(500) }
    /**
     * Sits after the thread property so that thread is already initialized when started.
     */
    init { thread.start() }
}
