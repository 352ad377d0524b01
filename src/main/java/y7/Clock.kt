package y7

import rs.core.thread.ThreadController

/**
 * Time and the thread controllers: each thread that owns display objects registers its controller here.
 */
object Clock {
    /**
     * Each thread reads only the controller it set itself. A thread that never set one reads null.
     */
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

    /**
     * Wall clock minus uptime, fixed once, so later wall-clock changes don't move now().
     */
    private val bootTimeMs = System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime()

    /**
     * Epoch ms, advancing with the host's clock (SystemClock.elapsedRealtime), so animations that
     * read it follow the same time as the frames and timers.
     */
    @JvmStatic
    fun now(): Long = bootTimeMs + android.os.SystemClock.elapsedRealtime()

    val millis: Long
        get() = now()

    /**
     * Throws IllegalStateException on a thread without a controller. controllerOrNull gives null
     * there.
     */
    @JvmStatic
    fun getThreadController(): ThreadController = checkNotNull(currentThreadController())

    /**
     * Runs posted work later on the current thread.
     */
    val scheduler: ThreadController
        get() = getThreadController()

    @JvmStatic
    fun currentThreadId(): Long = Thread.currentThread().id

    /**
     * Throws IllegalStateException until mainThreadController is set.
     */
    @JvmStatic
    fun getMainThread(): ThreadController = checkNotNull(mainThreadController)

    /**
     * The current thread's controller, or null on a thread without one.
     */
    @JvmStatic
    fun controllerOrNull(): ThreadController? = controllers.get()

    @JvmStatic
    fun defaultController(): ThreadController = getMainThread()

    @JvmStatic
    fun getInstance(): Clock = this
}
