package rs.core.thread

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * The thread that owns display objects (the GL thread on a device), with a queue that runs posted
 * work on it. Built on the thread it controls. With a Looper (the main thread) the work runs from
 * it; without one (a device's GL thread) it waits in a queue that the thread's renderer runs
 * before each frame (runQueue).
 */
class ThreadController(val name: String, looper: Looper? = Looper.myLooper()) {
    /**
     * Captured at construction, so the controller must be built on the thread it controls.
     */
    val thread: Thread = Thread.currentThread()
    /**
     * With no Looper (Looper.myLooper() is null off a looper thread) posted work goes to queue and
     * runs only when runQueue is called.
     */
    private val handler = looper?.let { Handler(it) }
    /** Work waiting for runQueue, with the uptime in ms from which it is due. */
    private val queue = ArrayList<Pair<Long, Runnable>>()

    /**
     * Set when the display tree on this thread changed; the renderer reads and clears it.
     */
    var changeFlag = false

    fun isCurrentThread(): Boolean = Thread.currentThread() === thread

    fun checkThread() {
        if (!isCurrentThread()) {
            throw IllegalStateException("Wrong thread, expected $name, current=${Thread.currentThread().name}")
        }
    }

    fun assertThread() {
        checkThread()
    }

    fun post(block: () -> Unit) {
        postDelayed(Runnable(block), 0)
    }

    fun postDelayed(r: Runnable, delayMs: Long) {
        if (handler != null) handler.postDelayed(r, delayMs)
        else synchronized(queue) { queue.add(SystemClock.uptimeMillis() + delayMs to r) }
    }

    fun removeCallbacks(r: Runnable) {
        handler?.removeCallbacks(r)
        // Removes the work from both paths, whichever one it went to.
        synchronized(queue) { queue.removeAll { it.second === r } }
    }

    /**
     * Runs the queued work that is due, earliest first; work it posts waits for the next call.
     */
    fun runQueue() {
        val now = SystemClock.uptimeMillis()
        val due = synchronized(queue) {
            // Due work is taken out under the lock and run outside it, so the work may post
            // without blocking. sortedBy is stable, so entries due at the same time keep their
            // posting order.
            queue.filter { it.first <= now }.sortedBy { it.first }.also { queue.removeAll { it.first <= now } }
        }
        due.forEach { it.second.run() }
    }

    /**
     * For a thread that must be started before work is posted to it; this one runs already.
     */
    fun start() {
    }

    /**
     * Runs block now when on this thread, else posts it.
     */
    fun runAsap(block: () -> Unit) {
        // On this thread block runs before runAsap returns; from other threads it runs later.
        if (isCurrentThread()) block() else post(block)
    }

    fun push(block: () -> Unit) {
        post(block)
    }

    private val frameLoop = FrameLoop()

    /**
     * The thread's frame loop: a requested frame draws the display tree again.
     */
    inner class FrameLoop {
        fun requestFrame() = dispatchChangeFlag()
    }

    fun getFrameLoop(): FrameLoop = frameLoop

    fun dispatchChangeFlag() {
        // Only sets the flag; Renderer.afterRender clears it.
        changeFlag = true
    }

    override fun toString(): String = "ThreadController(name=$name, thread=${thread.name})"
}
