package fi.zensavio.metsastaja.koira

object RecordingCadence {
    /**
     * 250 ms per interval second, capped at 1.2 s: interval 4 gives 1000 ms, interval 5 gives 1200
     * ms.
     */
    fun candidateWindowMillis(interval: Int): Long =
        (interval.toLong() * 250L).coerceAtMost(1_200L)

    // A fix is due once the interval has elapsed, minus a small tolerance of at most 250 ms.
    fun due(timestamp: Long, lastSaved: Long, interval: Int): Boolean {
        if (timestamp <= 0L || timestamp <= lastSaved) return false
        // The first fix is always due.
        if (lastSaved == 0L) return true
        val tolerance = 100_000_000L * interval.toLong()
        val elapsed = timestamp - lastSaved
        // Timestamps are nanoseconds: interval 2 needs 1.8 s; interval 5 needs 4.75 s because its
        // 500 ms tolerance is capped.
        val minimum = interval.toLong() * 1_000_000_000L - tolerance.coerceAtMost(250_000_000L)
        return elapsed >= minimum
    }

    fun prefer(
        accuracy: Float, satellite: Boolean,
        currentAccuracy: Float, currentSatellite: Boolean,
    ): Boolean = accuracy < currentAccuracy ||
        (accuracy == currentAccuracy && satellite && !currentSatellite)
}
