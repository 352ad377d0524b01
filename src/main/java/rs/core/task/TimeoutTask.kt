package rs.core.task

import rs.core.event.EventListener
import timer.Timer

/**
 * Waits for [task] at most [timeoutMs]: it finishes with the task (and its error), or when the time
 * is up, leaving the task running.
 */
class TimeoutTask(timeoutMs: Long, val task: Task) : Task() {
    private val timer = Timer(timeoutMs, 1)

    override fun doStart() {
        setWaiting(true)
        task.onFinishSignal.add(EventListener<TaskEvent> { finishWith(task) })
        // When the time is up the task finishes as a success, with no error, and the watched task
        // keeps running.
        timer.onTick.add { _: Timer -> if (!isFinished) done() }
        timer.start()
        // A task that has already finished sends no signal, so its outcome is taken now.
        if (!task.isStarted) task.start() else if (task.isFinished) finishWith(task)
    }

    private fun finishWith(t: Task) {
        // Stopped first so that a late tick cannot call done() after the task's outcome.
        timer.stop()
        if (isFinished) return
        if (t.error != null) errorFinish(t.error) else done()
    }
}
