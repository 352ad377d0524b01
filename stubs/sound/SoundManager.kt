package sound

/**
 * Stand-in for the sound output (a device): it plays nothing and records each sound that would
 * play, with its volume, pan and whether it loops, in [played], so a run or a test can read it.
 * A loop's record follows its channel's volume and pan and is marked stopped when it ends.
 */
class SoundManager {
    class Played(val name: String, var volume: Float, var pan: Float, val loop: Boolean) {
        /** A loop that has stopped sounding. */
        var stopped = false

        override fun toString() = "$name volume=$volume pan=$pan" + if (loop) " loop" else ""
    }

    val played = ArrayList<Played>()

    /**
     * pan -1 (left) .. 1 (right); loop 0 plays once, any other value repeats.
     */
    fun play(name: String, volume: Float, pan: Float, loop: Int): Played {
        return Played(name, volume, pan, loop != 0).also { played.add(it) }
    }
}
