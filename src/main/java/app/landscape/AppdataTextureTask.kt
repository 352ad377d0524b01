/*
 * Downloads one file, identified by a server path and file id, and turns the saved bitmap into
 * this task's texture. startLoading builds an outer CompositeTask around a DeferredTask. That
 * task's built chain runs FileManager's init task (when one is returned) and then the download,
 * and a successful download stores the local path. When the deferred task succeeds, a bitmap load
 * task is added to the same outer composite, and its success sets the texture. The outer
 * composite's finish callback ends this task with its error unless it was cancelled. Init and
 * retry both rebuild the whole chain from scratch.
 */
package app.landscape

import rs.core.file.FileDownloadTask
import rs.core.file.FileManager
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.DeferredTask
import rs.core.task.Task
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.BitmapTextureLoadTaskFactory
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureTask
import y7.Clock
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

class AppdataTextureTask(private val renderer: Renderer, private val serverPath: String, private val fileId: Long): TextureTask() {
    /**
     * Set only by applyDownloadResult after a successful download, and read by enqueueTextureLoad,
     * which runs only after the deferred download task succeeds.
     */
    private lateinit var bitmapPath: String
    /**
     * Non-null only while a load chain is in progress; both the chain's finish callback and
     * doCancel clear it.
     */
    private var loadTask: CompositeTask? = null

    /**
     * Allows the user to retry after a failure; doRetry answers by starting a fresh load chain.
     */
    init {
        userCanRetryAfterError = true
    }

    /**
     * Acts only on success; a failed bitmap load leaves texture unchanged here.
     */
    private fun onTextureLoaded(e: TaskEvent) {
        val task = e.task as MpBitmapTextureLoadTask
        log("task.isSuccess=${task.isSuccess}, task.error=${task.error}")
        if (task.isSuccess) {
            val t = task.requireTexture()
            // The factory captures this texture, renderer, server path, file id and the current
            // quality, so an equal task for the same file can be created later.
            t.formatInfo = (
                TextureTaskCopy(
                    t,
                    renderer,
                    serverPath,
                    fileId,
                    this.quality
                )
            )
            texture = t
        }
    }

    private fun enqueueTextureLoad() {
        // Passes the current texture, which TextureTaskCopy.create may already have set.
        val textureLoadTask = BitmapTextureLoadTaskFactory.createFromPath(renderer, bitmapPath, texture)
        textureLoadTask.quality = quality
        textureLoadTask.onFinishCallbackFun = { onTextureLoaded(it) }
        // Throws IllegalStateException if loadTask was cleared, for example by doCancel, before
        // the deferred task's callback ran.
        checkNotNull(loadTask).add(textureLoadTask)
    }

    private fun applyDownloadResult(result: FileDownloadTask) {
        // Throws IllegalStateException if the finished download reports no result file.
        bitmapPath = checkNotNull(result.getResultFile()).path
    }

    private fun createDownloadTask(): FileDownloadTask {
        val task = AppdataFileDownloadTask(this.serverPath, this.fileId)
        // The callback only records the path; a failed download is not handled here.
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                if (task.isSuccess) {
                    applyDownloadResult(task)
                }
            }
        }
        return task
    }

    private fun startLoading() {
        loadTask = CompositeTask().apply {
            name = "AppdataTextureDownloadTask.loadTask"
            onFinishCallback = object : Task.Callback {
                override fun onFinish(event: TaskEvent) {
                    // Cleared before anything else, so a later doCancel or retry never sees this
                    // finished composite.
                    loadTask = null
                    val error = error
                    val cancelled = isCancelled
                    log("loadTask.error=${this@apply.error}, serverPath=${serverPath}, isCancelled=${cancelled}")
                    // A cancelled chain ends quietly, without errorFinish, even if an error was
                    // recorded.
                    if (isCancelled) return;
                    if (error != null) {
                        this@AppdataTextureTask.errorFinish(error)
                    }
                }
            }
            // The builder runs only when the deferred task needs its task, so each load chain gets
            // a new init task and a new download task.
            val task = DeferredTask(Clock.getInstance(), object : TaskBuilder {
                override fun build(): Task {
                    return CompositeTask().apply {
                        name = "AppdataTextureDownloadTask.c"
                        val depTask = FileManager.createInitTask()
                        // Both steps are added with the same "successive" mode in this order: init
                        // first, if present, then the download.
                        if (depTask != null) add(depTask, false, "successive")
                        add(createDownloadTask(), false, "successive")
                    }
                }
            })
            task.onFinishCallback = object : Task.Callback {
                override fun onFinish(event: TaskEvent) {
                    if (task.isSuccess) {
                        enqueueTextureLoad()
                    }
                }
            }
            this.add(task)
        }
        // The composite becomes a child of this task before it starts.
        add(loadTask!!)
        loadTask!!.start()
    }

    override fun doCancel() {
        val task = loadTask
        if (task !== null) {
            // A finished composite is not cancelled again, but the reference is dropped either
            // way.
            if (task.isRunning) task.cancel()
            loadTask = null
        }
    }

    override fun doInit() {
        this.startLoading()
    }

    /**
     * The manual flag is ignored; every retry starts a new chain.
     */
    override fun doRetry(manual: Boolean) {
        this.startLoading()
    }

    /**
     * Recreates an AppdataTextureTask for the same file, preset with the captured texture and
     * quality.
     */
    class TextureTaskCopy(private val texture: MpTexture, private var renderer: Renderer, private val serverPath: String, private val fileId: Long, private val quality: Int): TextureTask.TaskFactory() {
        override fun create(): TextureTask {
            val task = AppdataTextureTask(renderer = renderer, serverPath = serverPath, fileId)
            task.texture = texture
            task.quality = quality
            return task
        }
    }
}
