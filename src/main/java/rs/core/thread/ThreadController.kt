package rs.core.thread

import android.os.Handler
import android.os.Looper

/**
 * The thread that owns display objects (the GL thread on a device), with a queue that runs posted
 * work on it. Built on the thread it controls, which must have a Looper.
 */
class ThreadController(val name: String) {
    val thread: Thread = Thread.currentThread()
    private val handler = Handler(checkNotNull(Looper.myLooper()) { "ThreadController needs a Looper, name=$name" })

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
        handler.post(block)
    }

    fun push(block: () -> Unit) {
        post(block)
    }

    fun dispatchChangeFlag() {
        changeFlag = true
    }

    override fun toString(): String = "ThreadController(name=$name, thread=${thread.name})"
}
