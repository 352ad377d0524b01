package rs.core.task

import rs.core.thread.ThreadController
import y7.Clock

/**
 * Runs the task that builder makes on another thread and finishes, on the thread that started
 * it, as that task did (error or cancel included).
 */
class ThreadTask(private val thread: ThreadController, private val builder: TaskBuilder) : Task() {
    /** The task running on [thread]; null until it is built there. */
    var task: Task? = null
        private set

    override fun doStart() {
        // Stays open until the task on the other thread reports back.
        setWaiting(true)
        val home = checkNotNull(Clock.currentThreadController())
        thread.post {
            // Cancelled before the post ran: nothing is built.
            if (isFinished) return@post
            val t = builder.build()
            task = t
            t.onFinishSignal.add { _: TaskEvent ->
                home.post {
                    when {
                        isFinished -> {}
                        t.error != null -> errorFinish(t.error)
                        t.isCancelled -> cancel()
                        else -> done()
                    }
                }
            }
            t.start()
        }
    }

    override fun doCancel() {
        // Before the task is built there is nothing to cancel. The cancel is posted because the
        // task belongs to thread.
        val t = task ?: return
        thread.post { if (!t.isFinished) t.cancel() }
    }
}
