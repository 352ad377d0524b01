package rs.core.task

/**
 * A task whose work is done elsewhere: once started it waits until its owner calls done().
 */
class ManualTask : Task() {
    override fun doStart() {
        // Waits from its start, not from construction as GlTask does.
        setWaiting(true)
    }
}
