package engine

import rs.core.thread.ThreadController
import y7.Clock

/**
 * The Android main thread and the time, for the app's code.
 */
object Engine {
    @JvmStatic
    fun mainThread(): ThreadController = Clock.getMainThread()

    /**
     * Millisecond time as Clock gives it; Foot measures its velocity with it.
     */
    @JvmStatic
    fun currentTimeMillis(): Long = Clock.now()
}
