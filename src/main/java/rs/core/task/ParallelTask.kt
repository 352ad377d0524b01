package rs.core.task

/**
 * A task that runs its children side by side and also waits until done() is called (done() may
 * come before start).
 */
class ParallelTask : Task() {
    init {
        // Set at construction, so the wait holds before start as well.
        setWaiting(true)
    }
}
