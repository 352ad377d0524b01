/*
 * Resolves a landscape by id from the context's repository, and falls back to the manager's
 * default id when the id is not found. It then syncs a fresh LandscapeInfo to its main info as a
 * child task. The nested listener runs when that sync finishes. It builds the landscape through
 * the repository's factory, stores it on the owner, initialises it with the context and info,
 * marks it loaded and queues its preload task. When the task finishes, it logs the load time for a
 * loaded landscape and disposes one that was loaded but cancelled.
 */
package app.geometry

import app.thunder.Actor
import y7.Clock
import rs.core.log
import rs.core.severe
import rs.core.task.Task
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeClassLoadTask(context: Actor, landscapeId: String) : LandscapeLoadTask(context, landscapeId) {
    /**
     * Set only by the listener after landscape.init has run, so it controls both the timing log
     * and the disposal in doFinish.
     */
    private var loaded: Boolean = false
    private lateinit var glInfo: LandscapeInfo

    init {
        setName("LandscapeClassLoadTask, landscapeId=$landscapeId")
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Elapsed milliseconds are divided by 1000 for the log, so 2500 ms prints as 2.5 sec.
        if (loaded) {
            val info = landscape.info ?: error("Required value was null.")
            log("\"${info.manifest.name}\" landscape load time: ${(Clock.millis - startMs).toFloat()/1000} sec")
        }
        if (isCancelled && loaded) {
            landscape.dispose()
        }
    }

    override fun doInit() {
        super.doInit()
        val repository = context.getLandscapeRepository()
        var callback = repository.findLandscape(landscapeId)
        // For an unknown id, a severe log is written and the lookup is retried once with
        // defaultLandscapeId; if that also misses, error() throws with both ids.
        if (callback == null) {
            severe("landscape not found, id=$landscapeId")
            landscapeId = YoModel.landscapeManager.defaultLandscapeId
            callback = repository.findLandscape(landscapeId)
            if (callback == null) {
                error("landscape not found landscapeId=$landscapeId, defaultLandscapeId=${YoModel.landscapeManager.defaultLandscapeId}")
            }
        }

        glInfo = LandscapeInfo(landscapeId)
        val syncTask = glInfo.syncToMainInfo()
        syncTask.onFinishCallback = LandscapeLoadListener(syncTask, this, callback)
        add(syncTask, false)
    }

    private class LandscapeLoadListener(private val task: Task, private val owner: LandscapeClassLoadTask, private val callback: () -> Landscape) : Task.OnFinishCallback {

        override fun onFinish(event: TaskEvent) {
            // A failed sync leaves the owner without a landscape and with loaded false.
            if (!task.isSuccess) return
            owner.setLandscape(callback.invoke())

            // These early returns keep a created landscape uninitialised and leave loaded false,
            // so doFinish neither logs nor disposes it.
            if (owner.landscape.isDisposed) return

            if (owner.context.getLandscapeState().isBusy()) {
                return
            }

            // Throws IllegalStateException when the synced info has no views.
            check(owner.glInfo.views.isNotEmpty())

            owner.landscape.init(owner.context, owner.glInfo)
            owner.loaded = true

            val preloadTask = owner.landscape.createPreloadTask()
            owner.add(preloadTask, false)
        }
    }
}
