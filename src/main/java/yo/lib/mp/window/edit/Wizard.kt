package yo.lib.mp.window.edit

import app.geometry.LandscapeClassLoadTask
import fh.PhotoPicker
import n9.PickedImage
import report.ErrorReporter
import rs.core.severe
import rs.core.task.ManualTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import window.AppWindow
import y7.Clock
import yo.lib.mp.model.LandscapeSaveTask
import yo.lib.mp.model.YoModel

/**
 * The landscape author's wizard on a window: the photo pick makes a new landscape of the photo,
 * then the horizon page levels it. It holds what the pages make (the landscape id, the photo) and
 * saves the landscape to the disk repository, one save at a time. It runs on the main thread.
 * Before a GL page starts, the new landscape is loaded into the screen's nest. Back from the first
 * page, or done on the last, closes it: the nest stays, with the new landscape if there is one.
 */
class Wizard(val win: AppWindow) {
    /**
     * The photo page must come first: it sets the landscape id that every GL page needs.
     */
    private val pages = listOf(NativePickPhotoPage(PhotoPicker.Source.GALLERY), HorizonPage())
    private var index = -1
    var maskPng: ByteArray? = null
    var photoJpg: PickedImage? = null

    /**
     * The wait screen's task from the photo pick until the next page shows.
     */
    var waitScreenManualTask: ManualTask? = null
    private var landscapeId: String? = null
    private var pendingSaveTask: LandscapeSaveTask? = null
    private var diskTask: Task? = null

    val page: Page?
        get() = pages.getOrNull(index)

    fun start() {
        openPage(0)
    }

    fun setLandscapeId(id: String) {
        landscapeId = id
    }

    fun requireLandscapeId(): String = checkNotNull(landscapeId) { "landscapeId missing" }

    fun onPageDone(page: Page) {
        // A late done() from a page already left, for example after back, is ignored.
        if (page !== this.page) return
        page.finish()
        if (index + 1 < pages.size) openPage(index + 1) else close()
    }

    fun onBackAction() {
        page?.finish()
        if (index > 0) openPage(index - 1) else close()
    }

    private fun openPage(i: Int) {
        // Set before the GL load starts, so a back or a close during the load makes the post below
        // stale.
        index = i
        val page = pages[i]
        if (page !is GlPage) {
            page.start(this)
            return
        }
        val screen = win.stageManager.currentScreen
        // Throws here on the main thread when no id has been set yet.
        val id = requireLandscapeId()
        screen.threadController.post {
            val task = LandscapeClassLoadTask(screen.context, id)
            task.onFinishCallback = Task.OnFinishListener {
                val loaded = task.isSuccess
                // On the GL thread, the nest changes only after a successful load; a failed load
                // leaves the nest as it was.
                if (loaded) screen.landscapeNest.setLandscape(task.landscape) else severe("Wizard, landscape load failed, id=$id, error=${task.error}")
                endWaitScreen()
                Clock.getMainThread().post {
                    // The user moved on during the load, so this page is not started.
                    if (index != i) return@post
                    if (loaded) page.start(this) else close()
                }
            }
            task.start()
        }
    }

    private fun close() {
        page?.finish()
        // With index at -1, page is null and any pending load post sees itself as stale.
        index = -1
        win.stageManager.currentScreen.threadController.post {
            endWaitScreen()
            win.stageManager.taskManager.checkStuck = true
        }
    }

    /**
     * Called on the GL thread.
     */
    private fun endWaitScreen() {
        waitScreenManualTask?.done()
        waitScreenManualTask = null
    }

    /**
     * The save that runs next; pages fill it in before checkNextDiskOperation().
     */
    fun requestPendingSaveTask(): LandscapeSaveTask {
        return pendingSaveTask ?: LandscapeSaveTask(YoModel.landscapeManager.diskRepo, requireLandscapeId()).also { pendingSaveTask = it }
    }

    /**
     * Starts the pending save unless a save is running; the next one starts when it ends.
     */
    fun checkNextDiskOperation() {
        // One save at a time. A save asked for during it stays pending and starts from the finish
        // listener below.
        if (diskTask?.isFinished == false) return
        val task = pendingSaveTask ?: return
        // Cleared before the start, so the next requestPendingSaveTask() makes a new task instead
        // of changing the running one.
        pendingSaveTask = null
        diskTask = task
        task.onFinishSignal.add { _: TaskEvent ->
            task.error?.let { ErrorReporter.report(it) }
            checkNextDiskOperation()
        }
        task.start()
    }

    fun requestSave() {
        requestPendingSaveTask()
        checkNextDiskOperation()
    }
}
