/*
 * Tests GpsSanity.evaluate on a short northward walk of synthetic fixes. Each call gets the
 * accepted history, a pending fix and a new fix, and returns the fixes to accept plus the fix left
 * pending. The tests show invalid and non-advancing fixes dropped with the pending fix kept. They
 * also show that a sudden jump is held until a follow-up confirms it, and that a fix turning back
 * replaces the jump.
 */
package fi.zensavio.metsastaja.koira

import fi.zensavio.metsastaja.koira.GpsSanity.Fix
import fi.zensavio.metsastaja.koira.GpsSanity.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GpsSanityTest {
    /** A fix [north] metres north of a fixed point, [second] seconds into the walk. */
    private fun fix(north: Double, second: Int, speed: Double? = null, speedAccuracy: Double? = null) =
        Fix(60.0 + north / 111_195.0, 25.0, 5.0, 1_700_000_000_000L + second * 1_000L, (second + 1) * 1_000_000_000L,
            speed = speed, speedAccuracy = speedAccuracy)

    // A slow walk north: 0, 5 and 10 metres, five seconds apart.
    private val walk = listOf(fix(0.0, 0), fix(5.0, 5), fix(10.0, 10))

    @Test
    fun firstAndOrdinaryFixesAreAccepted() {
        val first = fix(0.0, 0)
        assertEquals(Result(listOf(first), null), GpsSanity.evaluate(emptyList(), null, first))
        val next = fix(12.0, 11)
        // Moving 2 m in the one second after the 10 m fix is an ordinary step and is accepted at
        // once.
        assertEquals(Result(listOf(next), null), GpsSanity.evaluate(walk, null, next))
    }

    @Test
    fun invalidAndNonAdvancingFixesAreDroppedKeepingPending() {
        val pending = fix(70.0, 11)
        val offMap = fix(0.0, 12).copy(lat = 89.0)
        assertFalse(GpsSanity.valid(offMap))
        assertTrue(GpsSanity.valid(fix(0.0, 12)))
        assertEquals(Result(emptyList(), pending), GpsSanity.evaluate(walk, pending, offMap))
        // The fix at second 10 repeats the last accepted time, and the fix at second 11 repeats
        // the pending fix's time, so neither is added.
        assertEquals(Result(emptyList(), pending), GpsSanity.evaluate(walk, pending, fix(11.0, 10)))
        assertEquals(Result(emptyList(), pending), GpsSanity.evaluate(walk, pending, fix(11.0, 11)))
    }

    @Test
    fun unusualJumpIsHeldUntilConfirmed() {
        val jump = fix(70.0, 11)
        // A 60 m move in one second is not accepted yet and becomes the pending fix.
        assertEquals(Result(emptyList(), jump), GpsSanity.evaluate(walk, null, jump))
        val onward = fix(130.0, 12)
        // Continuing 60 m further in the same direction confirms the jump, and both fixes are
        // returned oldest first.
        assertEquals(Result(listOf(jump, onward), null), GpsSanity.evaluate(walk, jump, onward))
    }

    @Test
    fun unusualJumpIsReplacedWhenTheNextFixTurnsBack() {
        val jump = fix(70.0, 11)
        val back = fix(-30.0, 12)
        assertEquals(Result(emptyList(), back), GpsSanity.evaluate(walk, jump, back))
    }

    @Test
    fun stationaryDriftIsFlaggedOnlyWhileStill() {
        val still = fix(0.0, 0, speed = 0.3, speedAccuracy = 0.5)
        val drift = fix(4.0, 1, speed = 0.3, speedAccuracy = 0.5)
        // Passing the still fix's elapsed time as the fourth argument makes the result flag the
        // drift. Without that argument the same drift is not flagged.
        assertEquals(Result(listOf(drift), null, true), GpsSanity.evaluate(listOf(still), null, drift, still.elapsedNanos))
        assertEquals(Result(listOf(drift), null, false), GpsSanity.evaluate(listOf(still), null, drift))
    }
}
