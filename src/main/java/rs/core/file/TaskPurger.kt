package rs.core.file

import rs.core.task.Task

/**
 * Keeps file purges and the downloads that fill the cache apart: a download registers while it
 * runs, and waits for a running purge first. This program runs no purge, so there is never
 * anything to wait for.
 */
class TaskPurger {
    private val active = ArrayList<Task>()

    fun register(task: Task) {
        active.add(task)
        // Dropped when its finish signal fires, so active keeps only tasks that have not finished.
        task.onFinishSignal.add { _ -> active.remove(task) }
    }

    /** A task that ends when the running purge has, or null when none runs. */
    fun createWaitTask(): Task? = null

    companion object {
        @JvmStatic
        val instance = TaskPurger()
    }
}
