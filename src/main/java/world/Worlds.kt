package world

/**
 * The world (the landscape's simulated time), advanced by the stage once per frame.
 */
object Worlds {
    /**
     * One manager and clock for the whole process.
     */
    private val manager = WorldManager()

    fun manager(): WorldManager = manager
}

class WorldManager {
    private val clock = WorldClock()

    fun getClock(): WorldClock = clock
}

class WorldClock {
    /**
     * The stage's frame time of the last update.
     */
    var frameTime = 0L
        private set

    /**
     * The time of the last update, in seconds.
     */
    var seconds = 0f
        private set

    fun updateWorld(frameTime: Long, dtSec: Float) {
        this.frameTime = frameTime
        // seconds is the last step's length, not a running total.
        seconds = dtSec
    }
}
