package yo.lib.mp.model.landscape

import resource.PathLocator
import rs.core.RsError
import rs.core.event.DataEvent
import rs.core.event.Event
import rs.core.event.Signal
import rs.core.task.Task
import rs.core.thread.ThreadController
import y7.Clock
import yo.lib.mp.model.YoModel

/**
 * A landscape's info on one thread: its id, where its files are and its manifest. The main info
 * of an id lives on the main thread and is read from the app's assets
 * (`landscape/<id>/manifest.json`); an info on another thread (the GL thread) is a copy that
 * syncToMainInfo() fills from it.
 */
class LandscapeInfo(val id: String) {
    /**
     * Fixed to the thread that makes the info; apply() and the results of syncToMainInfo() run
     * there.
     */
    val threadController: ThreadController = Clock.controllerOrNull() ?: Clock.defaultController()

    /** Asset folder of the landscape's files. */
    var localPath: String? = null
        private set

    private var _manifest: LandscapeManifest? = null

    val hasManifest: Boolean
        get() = _manifest != null

    var manifest: LandscapeManifest
        get() = checkNotNull(_manifest) { "manifest missing, id=$id" }
        /**
         * Setting a manifest rebuilds views, so LandscapeViewInfo objects made for the old
         * manifest are no longer in views.
         */
        private set(value) {
            _manifest = value
            views = value.views.map { LandscapeViewInfo(this, it) }
        }

    var views: List<LandscapeViewInfo> = emptyList()
        private set

    /**
     * Throws while views is empty, as before any manifest is set.
     */
    val defaultView: LandscapeViewInfo
        get() = views[0]

    /** The info's DataEvent(LandscapeInfoDelta) on apply(). */
    val onChange = Signal<Event>()

    private var delta: LandscapeInfoDelta? = null
    private var _mainInfo: LandscapeInfo? = null
    var isDisposed = false
        private set

    /** The main-thread info of this landscape; the main info itself is its own. */
    val mainInfo: LandscapeInfo
        get() = _mainInfo ?: this

    fun findViewById(viewId: String): LandscapeViewInfo? = views.firstOrNull { it.id == viewId }

    /** The delta that the next apply() dispatches. */
    fun requestDelta(): LandscapeInfoDelta {
        // All changes made before one apply() gather in a single delta.
        return delta ?: LandscapeInfoDelta().also { delta = it }
    }

    fun apply() {
        threadController.checkThread()
        val d = delta ?: return
        // Cleared before the dispatch, so a listener's requestDelta() starts the next delta rather
        // than changing the one being sent.
        delta = null
        onChange.dispatch(DataEvent(d))
    }

    /**
     * Loads the main info of this id on the main thread if needed, then takes its local path and a
     * sealed copy of its manifest on this info's thread. Fails when the manifest can't be read.
     */
    fun syncToMainInfo(): Task = object : Task() {
        init {
            setName("LandscapeInfo.syncToMainInfo, id=$id")
        }

        override fun doStart() {
            // The task waits until the main thread's answer comes back on this info's thread.
            setWaiting(true)
            Clock.getMainThread().post {
                try {
                    val main = requireMainInfo(id)
                    // The main thread makes and seals the copy before it is handed over, so this
                    // info never holds the main manifest object itself.
                    val copy = main.manifest.copy()
                    copy.seal()
                    threadController.post {
                        // A task that has already finished takes no result.
                        if (isFinished) return@post
                        _mainInfo = main
                        localPath = main.localPath
                        manifest = copy
                        done()
                    }
                } catch (e: Exception) {
                    // The error finishes the task on its own thread, as the success path does.
                    threadController.post { errorFinish(RsError("Landscape info load failed, id=$id", e)) }
                }
            }
        }
    }

    fun dispose() {
        isDisposed = true
        delta = null
    }

    override fun toString() = "LandscapeInfo(id=$id)"

    companion object {
        private val mainInfos = HashMap<String, LandscapeInfo>()

        /**
         * The main info of id, read from the assets on first use; called on the main thread.
         */
        fun requireMainInfo(id: String): LandscapeInfo {
            Clock.getMainThread().checkThread()
            // Cached for the process's life, so a later change to the manifest file is not read. A
            // failed read caches nothing and throws again on each call.
            return mainInfos.getOrPut(id) {
                val info = LandscapeInfo(id)
                // A landscape the user made is in the app's files, the app's own in its assets
                info.localPath = YoModel.landscapeManager.diskRepo.findLocalPath(id) ?: "landscape/$id"
                val manifest = LandscapeManifest()
                manifest.deserialize(PathLocator("${info.localPath}/manifest.json").readBytes().decodeToString())
                info.manifest = manifest
                info
            }
        }
    }
}
