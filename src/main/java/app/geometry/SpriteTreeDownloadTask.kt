/*
 * Downloads a sprite tree packed in a zip and loads it from disk. On init, a ThreadTask on the
 * main thread builds a LoadTask. LoadTask first waits on a purge task if TaskPurger supplies one,
 * then downloads the zip, then runs SpriteTreeDiskLoadTask on the renderer's task thread and
 * copies its spriteTree to the outer task on success. A retry builds a new ThreadTask whose
 * LoadTask carries the manual flag as forceReload. Cancellation spreads both ways between the
 * outer task and its running main thread task. With DebugFlags on, a shared map keyed by zip URL
 * reports two loads of the same file running at once on one renderer.
 */
package app.geometry

import y7.Clock
import debug.DebugFlags
import report.ErrorReporter
import rs.core.RsError
import rs.core.event.Signal
import rs.core.file.FileSystem
import rs.core.file.FsPath
import rs.core.file.TaskPurger
import rs.core.formatStackTrace
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadTask
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeTask

class SpriteTreeDownloadTask(val landscape: Landscape, val fileName: String, private val fileVersion: Int, dirUrl: String, dirPath: String) : SpriteTreeTask(landscape.renderer) {
    var urlVersion: Int = 0
    var textureFlags: Int = 2
    @JvmField
    var loadSignal = Signal<Any?>()
    /**
     * Lazy, so urlVersion is read only on the first zipUrl access, normally setName in doInit or
     * toString. Changing it later does not alter the URL.
     */
    private val zipUrlLazy = lazy { buildZipUrl(fileName, fileVersion, dirUrl, this) }
    private var mainThreadTask: ThreadTask? = null
    private val cacheDir: FsPath = FsPath(FileSystem.instance.getCacheRoot(), dirPath)
    private var fallbackDir: FsPath? = FileSystem.instance.getFallbackRoot()?.let { FsPath(it, dirPath) }
    private val zipUrl: String get() = zipUrlLazy.value
    private var creationStack: RuntimeException? = null
    private var stageName: String? = null

    init {
        // The disk-load step later posts a ThreadTask to this renderer thread, so the thread is
        // started when the task is constructed.
        renderer.getTaskThread().start()
        if (DebugFlags.enabled) {
            // Captured stack and stage name are used only to describe this task when a later
            // duplicate is reported; doInit captures them again.
            creationStack = RuntimeException()
            stageName = checkNotNull(renderer.getStage()).name
        }
        isUserCanRetryAfterError = true
    }

    companion object {
        private fun buildZipUrl(fileName: String, fileVersion: Int, dirUrl: String, task: SpriteTreeDownloadTask): String {
            val zipName = fileName + "_" + fileVersion + ".zip"
            val url = dirUrl + "/" + zipName
            val version = task.urlVersion
            // Example: fileName "trees", fileVersion 3, dirUrl "d" gives "d/trees_3.zip", and with
            // urlVersion 5 it gives "d/trees_3.zip?5".
            return if (version != 0) url + "?" + version else url
        }

        /**
         * Shared by every instance and written only when DebugFlags is on; a newer task for the
         * same URL replaces the entry, and doFinish removes the entry for its URL.
         */
        private var pendingByUrl = HashMap<String, SpriteTreeDownloadTask>()
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (DebugFlags.enabled) {
            pendingByUrl.remove(zipUrl)
        }
        // Cancelling the outer task also cancels a still-running main thread task.
        if (isCancelled) {
            val task = mainThreadTask
            if (task != null && task.isRunning) {
                log("Before mainThreadTask.cancel()")
                task.cancel()
            }
        }
        // Cleared so doRetry's running check does not see a finished task.
        mainThreadTask = null
    }

    override fun doInit() {
        setName("SpriteTreeDownloadTask(), $zipUrl")
        val stage = renderer.getStage() ?: error("Required value was null.")
        if (DebugFlags.enabled) {
            this.creationStack = RuntimeException()
            this.stageName = stage.name
            val pendingTask = pendingByUrl[zipUrl]
            // Renderers are compared by hashCode, so only a duplicate load on the same renderer is
            // reported.
            if (pendingTask != null && pendingTask.renderer.hashCode() == renderer.hashCode()) {
                val reporter = ErrorReporter.instance
                reporter.setString("stageName", this.stageName)
                reporter.setString("zipUrl", zipUrl)
                reporter.setBoolean("pending.finished", pendingTask.isFinished)
                reporter.setBoolean("pending.cancelled()", pendingTask.isCancelled)
                reporter.setString("pending.error", "" + pendingTask.error)
                reporter.setInt("renderer.hash", renderer.hashCode())
                reporter.setInt("pending.renderer.hash", pendingTask.renderer.hashCode())
                val stack = pendingTask.creationStack
                if (stack != null) reporter.setString("pending.stack", formatStackTrace(stack, true))
                reporter.report(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
            }
            pendingByUrl[zipUrl] = this
        }
        val mainTask = ThreadTask(Clock.getMainThread(), LoadTaskBuilder())
        mainTask.setName("SpriteTreeDownloadTask.mainThreadTask, zipUrl=" + zipUrl)
        mainTask.onFinishCallback = object : Task.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // If the inner task was cancelled while the outer one was not, the outer task is
                // cancelled too.
                if (!isCancelled && mainTask.isCancelled) cancel()
            }
        }
        add(mainTask)
        mainThreadTask = mainTask
    }

    override fun doRetry(manual: Boolean) {
        setError(null)
        val task = mainThreadTask
        // Throws when the previous main thread task is still running.
        if (task != null && task.isRunning) error("mainThreadTask is running.")
        val builder = LoadTaskBuilder()
        // A manual retry sets forceReload on the new download.
        builder.setRetry(manual)
        val retryTask = ThreadTask(Clock.getMainThread(), builder)
        retryTask.setName("SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=" + zipUrl)
        retryTask.onFinishCallback = Task.OnFinishCallback { if (!isCancelled && retryTask.isCancelled) cancel() }
        add(retryTask)
        mainThreadTask = retryTask
    }

    override fun toString(): String {
        return super.toString() + ", zipUrl=" + zipUrl
    }

    /**
     * Runs on the main thread in this order: optional purge wait, zip download, then disk load on
     * the renderer thread; zipTask holds the disk-load ThreadTask between steps.
     */
    inner class LoadTask(private val forceReload: Boolean) : CompositeTask() {
        private var zipTask: ThreadTask? = null
        private val finishListener: Task.OnFinishCallback

        private fun startDownload() {
            val purger = TaskPurger.instance
            // The LoadTask is registered with the purger before its download child is added.
            purger.register(this)
            val downloadTask = LandscapeZipDownloadTask(landscape, fileName, fileVersion)
            downloadTask.setNames(listOf(fileName + ".png", fileName + ".bin"))
            downloadTask.setForceReload(forceReload)
            downloadTask.onFinishCallback = finishListener
            add(downloadTask)
        }

        private fun onWaitFinished() {
            startDownload()
        }

        private fun createWaitPurgeTask(): Task? {
            val purger = TaskPurger.instance
            // Returns null when the purger has nothing to wait for, so doInit starts the download
            // directly.
            val waitTask = purger.createWaitTask() ?: return null
            waitTask.onStartSignal.add { _ -> log("waitPurgeTask.onStart()") }
            waitTask.onFinishCallback = object : Task.OnFinishCallback {
                override fun onFinish(event: TaskEvent) {
                    log("waitPurgeTask.onFinish()")
                    onWaitFinished()
                }
            }
            return waitTask
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (isSuccess) {
                // On success, the disk-load step must have been queued; a missing zipTask throws.
                val zipThreadTask = zipTask ?: error("Required value was null.")
                val diskLoadTask = zipThreadTask.task as SpriteTreeDiskLoadTask
                this@SpriteTreeDownloadTask.spriteTree = diskLoadTask.spriteTree
                // Reports, without failing, a successful disk load that produced no spriteTree,
                // along with that task's error and flags.
                if (this@SpriteTreeDownloadTask.spriteTree == null) {
                    val reporter = ErrorReporter.instance
                    val error = diskLoadTask.error
                    reporter.setString("diskLoadTask.error", error?.toString())
                    reporter.setBoolean("diskLoadTask.isSuccess", diskLoadTask.isSuccess)
                    reporter.setBoolean("diskLoadTask.isStarted", diskLoadTask.isStarted)
                    reporter.report(IllegalStateException("spriteTree is null, while isSuccess"))
                }
            }
            zipTask = null
        }

        override fun doInit() {
            setName("LoadTask(), fileName=$fileName")
            val waitPurgeTask = createWaitPurgeTask()
            if (waitPurgeTask != null) {
                add(waitPurgeTask)
            } else {
                startDownload()
            }
        }

        override fun doStart() {
            super.doStart()
            // Dispatched with null each time a LoadTask starts, including after retries.
            this@SpriteTreeDownloadTask.loadSignal.dispatch(null)
        }

        init {
            finishListener = object : Task.OnFinishCallback {
                override fun onFinish(event: TaskEvent) {
                    val downloadTask = event.remoteTask as LandscapeZipDownloadTask
                    // A failed download adds no disk-load step, so zipTask stays null.
                    if (!downloadTask.isSuccess) return
                    if (renderer.isContextLost()) {
                        // A lost renderer context ends the load with an RsError instead of loading
                        // textures.
                        errorFinish(RsError("error", "Error"))
                        return
                    }
                    val thread = renderer.getTaskThread()
                    val diskThreadTask = ThreadTask(thread, object : TaskBuilder {
                        override fun build(): Task {
                            // The disk path joins the download directory and the file name with
                            // "/", and the outer task's textureFlags are passed on.
                            val diskLoadTask = SpriteTreeDiskLoadTask(renderer, downloadTask.getDirectory().getPath() + "/" + downloadTask.getFileName(), textureFlags)
                            diskLoadTask.ownsTexture = this@SpriteTreeDownloadTask.ownsTexture
                            return diskLoadTask
                        }
                    })
                    add(diskThreadTask)
                    zipTask = diskThreadTask
                }
            }
        }
    }

    private inner class LoadTaskBuilder : TaskBuilder {
        private var retry = false
        fun setRetry(value: Boolean) {
            retry = value
        }

        override fun build(): Task {
            // The retry flag becomes LoadTask's forceReload.
            return LoadTask(retry)
        }
    }
}
