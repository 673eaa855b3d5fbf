/*
 * Filters a stream of location fixes. Each new fix is either added to an accepted track, held as
 * pending, or dropped. evaluate validates the fix and accepts it at once when history is empty. It
 * rejects a fix that is not later than the last or pending fix, and otherwise accepts it when it
 * is reachable at a speed expected from recent history. A fix that fails is held as pending, and
 * the next fix accepts both when the three form a consistent path. The caller carries history and
 * the returned pending fix between calls.
 */
package fi.zensavio.metsastaja.koira

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object GpsSanity {
    data class Fix(
        val lat: Double,
        val lon: Double,
        val accuracy: Double,
        val time: Long,
        val elapsedNanos: Long = 0,
        val altitude: Double? = null,
        val speed: Double? = null,
        val speedAccuracy: Double? = null
    )
    data class Result(val accepted: List<Fix>, val pending: Fix?, val stationary: Boolean = false)

    fun valid(p: Fix): Boolean =
        p.lat.isFinite() && p.lat in -85.0..85.0 &&
            p.lon.isFinite() && p.lon in -180.0..180.0 &&
            p.accuracy.isFinite() && p.accuracy in 0.0..100.0 &&
            p.time > 0 && p.elapsedNanos >= 0

    /**
     * Uses elapsed nanoseconds only when both fixes have them, otherwise wall time in
     * milliseconds; the result is negative when other is earlier.
     */
    private fun Fix.seconds(other: Fix): Double =
        if (elapsedNanos > 0 && other.elapsedNanos > 0) (other.elapsedNanos - elapsedNanos) / 1_000_000_000.0
        else (other.time - time) / 1_000.0

    private fun Fix.distance(other: Fix): Double {
        val a1 = Math.toRadians(lat)
        val a2 = Math.toRadians(other.lat)
        val h = sin((a2 - a1) / 2).pow(2) + cos(a1) * cos(a2) * sin(Math.toRadians(other.lon - lon) / 2).pow(2)
        // Haversine distance in metres; the clamp keeps rounding from pushing h past 1, where asin
        // would give NaN.
        return 6_371_008.8 * 2 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /**
     * Accuracies 3 and 4 give 2 * 5 = 10 m, which equals the 10 m floor.
     */
    private fun Fix.uncertainty(other: Fix): Double = maxOf(10.0, 2 * hypot(accuracy, other.accuracy))

    /**
     * A reported speed counts only with a finite speedAccuracy of at most 2; a missing accuracy
     * yields null.
     */
    private fun Fix.reliableSpeed(): Double? =
        speed?.takeIf { it.isFinite() && it in 0.0..100.0 && speedAccuracy?.let { acc -> acc.isFinite() && acc in 0.0..2.0 } == true }

    private fun Fix.plausible(other: Fix): Boolean {
        val s = seconds(other)
        if (s <= 0) return false
        val a = reliableSpeed()
        val b = other.reliableSpeed()
        // A 5 s step with reliable speeds 3 and 4 gives max(12, 10) = 12 m/s, so up to 60 m plus
        // uncertainty is allowed.
        val maxSpeed = if (s <= 10 && a != null && b != null) minOf(100.0, max(12.0, max(a, b) + 6)) else 100.0
        return distance(other) <= maxSpeed * s + uncertainty(other)
    }

    // Expected speed from the median of recent adjusted step speeds, allowing a bounded 3x
    // increase plus margin, capped at 100 m/s.
    private fun expectedSpeed(history: List<Fix>, next: Fix): Double {
        val observed = history.zipWithNext().mapNotNull { (a, b) ->
            val s = a.seconds(b)
            // Subtracting the uncertainty keeps position jitter from reading as motion; steps with
            // non-positive gaps or gaps over 120 s are skipped.
            if (s <= 0 || s > 120) null else (a.distance(b) - a.uncertainty(b)).coerceAtLeast(0.0) / s
        }.sorted()
        // Takes the upper middle element for even counts, and 0 when no step qualifies.
        val median = observed.getOrElse(observed.size / 2) { 0.0 }
        val rawCredible = max(history.last().reliableSpeed() ?: 0.0, next.reliableSpeed() ?: 0.0)
        // Lower speed floor once enough history exists.
        val floor = if (history.size < 3) 8.0 else 4.0
        // Median 2 gives 8, and credible speed 5 gives 9; with a floor of 4 or 8, the result is 9
        // m/s.
        return minOf(100.0, max(floor, max(3 * median + 2, rawCredible + 4)))
    }

    private fun ordinary(history: List<Fix>, next: Fix): Boolean {
        val last = history.last()
        val s = last.seconds(next)
        if (!last.plausible(next)) return false
        // After a long gap only basic reachability is checked.
        if (s > 120) return true
        return last.distance(next) <= expectedSpeed(history, next) * s + last.uncertainty(next)
    }

    private fun confirmed(a: Fix, b: Fix, c: Fix): Boolean {
        if (!a.plausible(b) || !b.plausible(c)) return false
        val d1 = a.distance(b)
        val d2 = b.distance(c)
        val direct = a.distance(c)
        // Legs within noise carry no usable direction and would make the cosine below divide by
        // near-zero lengths.
        if (d1 <= a.uncertainty(b) || d2 <= b.uncertainty(c)) return false
        // By the law of cosines, this is minus the cosine of the turn at b; below -0.35, the path
        // doubles back at under about 70 degrees.
        val hairpin = (direct * direct - d1 * d1 - d2 * d2) / (2 * d1 * d2)
        if (hairpin < -0.35) return false
        // plausible already ensured both time gaps are positive.
        val from = d1 / a.seconds(b)
        val to = d2 / b.seconds(c)
        return max(from, to) <= 3 * min(from, to) + 2
    }

    private fun nearlyStopped(fix: Fix): Boolean {
        val speed = fix.reliableSpeed() ?: return false
        val accuracy = fix.speedAccuracy ?: return false
        // For example, speed 0.5 with accuracy 0.3 counts as stopped.
        return speed + accuracy <= 0.8
    }

    private fun stationaryDrift(last: Fix, next: Fix, stillSince: Long, seconds: Double): Boolean {
        // Only during recent stillness with both fixes nearly stopped: a small step within the
        // combined accuracy counts as drift.
        if (stillSince <= 0 || last.elapsedNanos < stillSince || seconds > 12) return false
        if (!nearlyStopped(last) || !nearlyStopped(next)) return false
        val circle = hypot(last.accuracy, next.accuracy)
        // Steps under 2 m or beyond the combined accuracy radius are not flagged.
        return last.distance(next) in 2.0..circle
    }

    fun evaluate(history: List<Fix>, pending: Fix?, next: Fix, stillSince: Long = 0L): Result {
        if (!valid(next)) return Result(emptyList(), pending)
        val last = history.lastOrNull() ?: return Result(listOf(next), null)
        if (last.seconds(next) <= 0 || (pending != null && pending.seconds(next) <= 0)) return Result(emptyList(), pending)
        if (ordinary(history, next)) return Result(listOf(next), null, stationaryDrift(last, next, stillSince, last.seconds(next)))
        // An unconfirmed pending fix is discarded, and next takes its place.
        return if (pending != null && confirmed(last, pending, next)) Result(listOf(pending, next), null) else Result(emptyList(), next)
    }
}
