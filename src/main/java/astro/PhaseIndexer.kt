package astro

object PhaseIndexer {
    /**
     * The moon's phase (0..1: 0 new, 0.25 first quarter, 0.5 full, 0.75 last quarter) as the
     * nearest of 16 frames, 0..15, frame 0 the new moon; -1 at full moon (frame 8), which has no
     * shadow.
     */
    @JvmStatic
    fun indexOf(phase: Float): Int {
        // mod puts a phase near 1 on frame 0: 0.98 × 16 rounds to 16, which wraps to 0.
        val i = Math.round(phase * 16f).mod(16)
        return if (i == 8) -1 else i
    }
}
