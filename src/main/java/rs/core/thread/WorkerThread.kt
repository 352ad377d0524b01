package rs.core.thread

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Runs one job on its own background thread. restart() drops a run that has not begun yet and
 * queues a fresh one, so a burst of restarts does the work once more, with the latest state.
 */
class WorkerThread(private val job: () -> Unit, private val name: String) {
    private var executor: ExecutorService? = null
    private var pending: Future<*>? = null

    @Synchronized
    fun restart() {
        // The executor is made on first use. Its thread is a daemon, so it does not keep the JVM
        // alive.
        val executor = executor ?: Executors.newSingleThreadExecutor { r -> Thread(r, name).apply { isDaemon = true } }
            .also { executor = it }
        // cancel(false) drops a run that has not begun but lets a running one end. With a single
        // thread, the new run starts only after it.
        pending?.cancel(false)
        pending = executor.submit(job)
    }

    @Synchronized
    fun cancel() {
        pending?.cancel(false)
        pending = null
    }

    @Synchronized
    fun dispose() {
        cancel()
        // After dispose, restart() makes a new executor.
        executor?.shutdown()
        executor = null
    }
}
