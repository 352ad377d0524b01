package y7

import rs.core.thread.ThreadController

/**
 * Time and the thread controllers: each thread that owns display objects registers its controller here.
 */
object Clock {
    private val controllers = ThreadLocal<ThreadController?>()

    @JvmStatic
    var mainThreadController: ThreadController? = null

    val currentThreadController: ThreadController?
        get() = controllers.get()

    @JvmStatic
    fun currentThreadController(): ThreadController? = controllers.get()

    /**
     * Makes controller the current one of its thread; called on that thread.
     */
    @JvmStatic
    fun setCurrentThreadController(controller: ThreadController?) {
        controllers.set(controller)
    }

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentThreadId(): Long = Thread.currentThread().id

    @JvmStatic
    fun getMainThread(): ThreadController = checkNotNull(mainThreadController)
}
