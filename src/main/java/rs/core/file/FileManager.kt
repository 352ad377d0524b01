package rs.core.file

import java.io.File
import rs.core.task.Task

/**
 * The download cache: createInitTask() makes its folder once.
 */
object FileManager {
    private var ready = false

    /** The cache's appdata folder. */
    fun appdataDir(): File = File(FileSystem.instance.getCacheRoot(), "appdata")

    /** Null once the cache is ready, else a task that makes it ready. */
    fun createInitTask(): Task? {
        // Once the task has run, no task is made; before that, each call makes a new one.
        if (ready) return null
        return object : Task() {
            override fun doStart() {
                appdataDir().mkdirs()
                ready = true
            }
        }
    }
}
