package app.geometry

import app.thunder.Actor
import rs.core.task.Task
import y7.Clock

/**
 * Loads a landscape for a context; the result is [landscape].
 */
abstract class LandscapeLoadTask(val context: Actor, var landscapeId: String) : Task() {
    lateinit var landscape: Landscape
        private set
    var startMs = 0L
        private set

    fun setLandscape(value: Landscape) {
        landscape = value
    }

    override fun doInit() {
        // The time the task was initialised, from Clock.millis. Reading landscape before
        // setLandscape() throws.
        startMs = Clock.millis
    }
}
