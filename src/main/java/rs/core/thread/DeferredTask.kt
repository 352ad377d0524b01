package rs.core.thread

import y7.Clock

/**
 * Runs block once, later, on the thread that scheduled it. Scheduling again before it ran does nothing.
 */
class DeferredTask(private val block: () -> Unit, val name: String) {
    private val threadController: ThreadController = checkNotNull(Clock.currentThreadController())
    private var scheduled = false
    private val runner: () -> Unit = {
        if (scheduled) {
            // Cleared before block runs, so block may schedule the next run.
            scheduled = false
            block()
        }
    }

    fun schedule() {
        // At most one runner is posted at a time; cancel() only clears the flag, and the posted
        // runner then does nothing.
        if (scheduled) return
        scheduled = true
        threadController.post(runner)
    }

    fun cancel() {
        scheduled = false
    }
}
