package rs.core.task

import y7.Clock

/**
 * A task that builds its work when it starts, on a later turn of the current thread, and finishes
 * with it.
 */
class DeferredTask(private val clock: Clock, private val builder: TaskBuilder) : Task() {
    override fun doStart() {
        setWaiting(true)
        // Throws when the clock has no controller.
        checkNotNull(clock.controllerOrNull()).post {
            // The task may finish before the post runs; the work is then never built.
            if (isFinished) return@post
            add(builder.build())
            done()
        }
    }
}
