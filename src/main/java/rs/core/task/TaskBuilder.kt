package rs.core.task

/**
 * Makes a task when it is needed (on the thread that will run it).
 */
interface TaskBuilder {
    /**
     * ThreadTask calls this on its target thread and starts the result there.
     */
    fun build(): Task
}
