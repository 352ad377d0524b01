package rs.core.task

/**
 * Keeps its parent open while another task, run by someone else, is unfinished: it finishes as that
 * task does (failing with its error, cancelled with it). As a watcher it never finishes by itself.
 */
class TaskWatcher(private val task: Task) : Task() {
    override fun doStart() {
        // A task that has already finished dispatches no finish signal now, so end at once.
        if (task.isFinished) end() else task.onFinishSignal.add { _: TaskEvent -> end() }
    }

    private fun end() {
        when {
            isFinished -> return
            task.error != null -> errorFinish(task.error)
            task.isCancelled -> cancel()
            else -> {
                // Clearing watcher lets done() finish this task; a watcher's checkFinish never
                // does.
                setWatcher(false)
                done()
            }
        }
    }
}
