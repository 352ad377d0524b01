package window

import report.ErrorReporter
import rs.core.task.Task
import rs.core.task.TaskEvent
import ui.header.StageContainer
import y7.Clock

/**
 * The window's screen UI root and the task manager that runs its long tasks.
 */
class StageManager(private val win: AppWindow) {
    /**
     * Looked up on each read, so it follows the window's current screen.
     */
    val currentScreen: StageContainer
        get() = win.getScreen().stageContainer()

    val taskManager = TaskManager(this)
}

/**
 * Runs the window's long tasks, on the GL thread. While a task added with the wait screen runs,
 * the current screen's glass is shown. While checkStuck is on, a task that finishes more than
 * STUCK_MS after it joined the queue (or after the queue last moved) is reported as stuck.
 */
class TaskManager(private val stageManager: StageManager) {
    var checkStuck = true
    val queue = TaskQueue()
    /**
     * Counts running wait-screen tasks, so the glass hides only when the last of them finishes.
     */
    private var waitCount = 0

    fun addTask(task: Task, showWaitScreen: Boolean) {
        queue.add(task)
        if (showWaitScreen) {
            waitCount++
            stageManager.currentScreen.glass.isVisible = true
        }
        // Added before the task starts, so a task that finishes inside start is still counted off.
        task.onFinishSignal.add { _: TaskEvent ->
            val waitedMs = queue.finish(task)
            // A task queued at 0 ms and finished at 25000 ms is reported.
            if (checkStuck && waitedMs > STUCK_MS) ErrorReporter.report(IllegalStateException("Task stuck for $waitedMs ms, $task"))
            if (showWaitScreen && --waitCount == 0) stageManager.currentScreen.glass.isVisible = false
        }
        // A task that has already started is only tracked, not started again.
        if (!task.isStarted) task.start()
    }

    private companion object {
        const val STUCK_MS = 20_000L
    }
}

/**
 * The tasks the manager runs; position counts those finished so far.
 */
class TaskQueue {
    /**
     * Holds only unfinished tasks, with the time each one's wait counts from.
     */
    private val since = LinkedHashMap<Task, Long>()
    var position = 0
        private set

    internal fun add(task: Task) {
        since[task] = Clock.now()
    }

    /**
     * The ms the task waited in the queue.
     */
    internal fun finish(task: Task): Long {
        // A task not in the queue counts as having waited 0 ms, and position still advances.
        position++
        return Clock.now() - (since.remove(task) ?: Clock.now())
    }

    /**
     * Moves the queue to position: the running tasks' waits count from now.
     */
    fun moveTo(position: Int) {
        this.position = position
        // Replacing the values of existing keys is not a structural change, so it is allowed while
        // iterating the keys.
        for (task in since.keys) since[task] = Clock.now()
    }
}
