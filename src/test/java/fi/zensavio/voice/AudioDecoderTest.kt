/*
 * Tests AudioDecoder under Robolectric. Packets offered to the decoder reach an AudioTrack on a
 * background "voice-playback" thread, and a listener counts the bytes written. Closing must stop
 * that thread before returning, and a failure must reach the error callback.
 */
package fi.zensavio.voice

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Robolectric's MediaCodec passes each packet through unchanged, in input buffers of 512 bytes. */
@RunWith(RobolectricTestRunner::class)
class AudioDecoderTest {
    /**
     * A blocking queue hands the written sizes over from the playback thread to the test thread.
     */
    private val written = LinkedBlockingQueue<Int>()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written.add(data.size) }

    @After
    fun removeListener() = ShadowAudioTrack.removeAudioDataListener(listener)

    private fun playing() = Thread.getAllStackTraces().keys.any { it.name == "voice-playback" && it.isAlive }

    @Test
    fun offeredPacketsArePlayedUntilClosed() {
        ShadowAudioTrack.addAudioDataListener(listener)
        val errors = LinkedBlockingQueue<String>()
        val decoder = AudioDecoder(byteArrayOf(0x14, 0x08)) { errors.add(it) }
        repeat(3) { decoder.offer(ByteArray(200)) }
        // Polling with a timeout waits for the asynchronous playback, and each 200-byte packet
        // arrives as one write.
        assertEquals(List(3) { 200 }, List(3) { written.poll(5, TimeUnit.SECONDS) })
        decoder.close()
        assertFalse(playing())
        // The 600 bytes written are counted as 300 samples, two bytes each.
        assertEquals(300L, decoder.decodedSamples)
        assertEquals(0, errors.size)
    }

    @Test
    fun failureIsReported() {
        val errors = LinkedBlockingQueue<String>()
        val decoder = AudioDecoder(byteArrayOf(0x14, 0x08)) { errors.add(it) }
        // Larger than the codec's input buffer.
        decoder.offer(ByteArray(1_000))
        // The error arrives from the playback thread, so the test polls for it instead of checking
        // at once.
        assertEquals("Äänen toisto keskeytyi.", errors.poll(5, TimeUnit.SECONDS))
        decoder.close()
    }
}
