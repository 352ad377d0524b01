package app.thread

import rs.core.thread.ThreadController
import y7.Clock

/**
 * The main (UI) thread's controller.
 */
fun mainThreadController(): ThreadController = Clock.getMainThread()
