/*
 * Tests RecordingCadence's timing and selection rules, all in nanoseconds and milliseconds. It
 * covers when a save is due, how long the candidate window is, and which of two location
 * candidates is preferred.
 */
package fi.zensavio.metsastaja.koira

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordingCadenceTest {
    private val second = 1_000_000_000L
    private val saved = 100 * second

    @Test
    fun dueOnceTheIntervalLessItsToleranceHasPassed() {
        // A last-save time of zero counts as never saved, so a save is due at once.
        assertTrue(RecordingCadence.due(saved, 0L, 2))
        assertFalse(RecordingCadence.due(saved, saved, 2))
        assertFalse(RecordingCadence.due(saved + 1_700_000_000L, saved, 2))
        // With a 2 s interval a save is due 200 ms early (at 1.8 s) but not at 1.7 s. With 5 s it
        // is due at 4.75 s, 250 ms early.
        assertTrue(RecordingCadence.due(saved + 1_800_000_000L, saved, 2))
        // The tolerance is capped at 250 ms.
        assertFalse(RecordingCadence.due(saved + 4_740_000_000L, saved, 5))
        assertTrue(RecordingCadence.due(saved + 4_750_000_000L, saved, 5))
    }

    @Test
    fun candidateWindowIsCapped() {
        assertEquals(1_000L, RecordingCadence.candidateWindowMillis(4))
        // A 4 s interval gives a 1,000 ms window, and a 10 s interval is held at 1,200 ms.
        assertEquals(1_200L, RecordingCadence.candidateWindowMillis(10))
    }

    @Test
    fun betterAccuracyWinsThenSatellite() {
        assertTrue(RecordingCadence.prefer(4f, false, 5f, true))
        assertFalse(RecordingCadence.prefer(6f, true, 5f, false))
        // With equal accuracy the satellite fix wins; two satellite fixes with equal accuracy do
        // not replace each other.
        assertTrue(RecordingCadence.prefer(5f, true, 5f, false))
        assertFalse(RecordingCadence.prefer(5f, true, 5f, true))
    }
}
