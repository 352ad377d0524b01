package rs.core.file

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import rs.core.RsError
import rs.core.task.Task
import y7.Clock

/**
 * Downloads url into file over HTTP on a worker thread, unless isCached(), and finishes on the
 * thread that started it. An answer other than 200 or an I/O failure ends it in error, leaving no
 * file.
 */
open class FileDownloadTask(val url: String, val file: File) : Task() {
    private var resultFile: File? = null

    fun getResultFile(): File? = resultFile

    override fun doStart() {
        download()
    }

    override fun doRetry(manual: Boolean) {
        download()
    }

    private fun download() {
        // A cached file means no thread and no waiting.
        if (isCached()) {
            resultFile = file
            return
        }
        setWaiting(true)
        // Taken on the starting thread, so the result is posted back there; throws when that
        // thread has no controller.
        val home = checkNotNull(Clock.currentThreadController())
        thread(name = "download $url") {
            val error = try {
                fetch()
                process()
                null
            } catch (e: IOException) {
                RsError("Download failed, url=$url", e)
            }
            home.post {
                // The task may have finished while the download ran; the result is then dropped.
                if (isFinished) return@post
                if (error != null) return@post errorFinish(error)
                resultFile = file
                done()
            }
        }
    }

    private fun fetch() {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Any code but 200, such as 204 or 304, fails.
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
            file.parentFile?.mkdirs()
            // The data goes to a .part file that is then renamed, so file appears only once
            // complete, which isCached relies on.
            val part = File(file.path + ".part")
            connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            if (!part.renameTo(file)) throw IOException("rename failed, $part")
        } finally {
            // Disconnects on success and failure alike.
            connection.disconnect()
        }
    }

    protected open fun isCached(): Boolean = file.isFile

    /**
     * Works on the downloaded file, on the worker thread.
     */
    @Throws(IOException::class)
    protected open fun process() {
    }
}
