/*
 * Loads a sprite tree for the landscape's current season and shows it inside the part's container.
 * The tree comes from local files, or, once setLandscape has been called and no local png exists,
 * it is downloaded from the appdata server. A stage event starts a load, deferred to doAttach when
 * the part is detached. The task's start signal calls landscape.beginSeasonLoad, and its finish
 * callback swaps in the new tree, disposes the old one and calls landscape.endSeasonLoad. Until a
 * tree is shown, a stub container covering the landscape view can sit in the container; the tree
 * then fades in over a timer, and the stub is removed at full alpha.
 */
package season

import catalog.SeasonFiles
import report.ErrorReporter
import y7.Clock
import debug.DebugFlags
import rs.core.debug
import rs.core.event.EventListener
import rs.core.file.FilePaths
import rs.core.file.FileUtils
import rs.core.severe
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.core.task.TimeoutTask
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpStage
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeTask
import app.geometry.Landscape
import app.geometry.SpriteTreeDownloadTask
import timer.Timer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer

abstract class SpriteTreeSeasonBook : SeasonPart {
    private var landscapePath: String? = null
    private var subFolder: String? = null
    private var landscapeIndex = 0
    protected var spriteVisible = false
    /**
     * Set from task creation until the finish callback or dispose. reloadSeasonIfChanged and
     * doCreatePreloadTask throw rather than start a second task.
     */
    private var seasonLoadTask: SpriteTreeTask? = null
    protected var spriteTree: SpriteTree? = null
    private var landscapeStub: DisplayContainer? = null
    /**
     * The season id the pending task loads; it is compared with the current id to decide whether
     * the running load can be kept.
     */
    private var loadingSeasonId: String? = null
    private var fadeInTimer: Timer? = null

    /**
     * The fade value written to the view by applySeasonAlpha; the fade-in timer raises it from 0
     * to 1.
     */
    private var alpha = 0f

    /**
     * Set when the stage event arrives while the part is detached; doAttach then starts the load
     * instead of attaching the old tree.
     */
    private var pendingStart = false

    /**
     * Set by the start signal and checked in onFinish, so a finish without a recorded start gets
     * logged.
     */
    private var seasonStarted = false
    /**
     * When true, the load task owns its texture, and the loaded texture is registered with the
     * renderer's texture manager.
     */
    var preloadDeferred = false

    /** 1 - local files, 2 - downloaded from the appdata server */
    private var fileResidence = 1

    /**
     * Added in doAttachListeners and removed in doDispose.
     */
    private val stageListener: () -> Unit = {
        if (attached) {
            startSeasonLoad()
        } else {
            pendingStart = true
        }
    }

    private val startListener: (TaskEvent) -> Unit = { _ ->
        seasonStarted = true
        if (disposed) {
            ErrorReporter.error(IllegalStateException("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed"))
        } else {
            landscape.beginSeasonLoad()
        }
    }

    protected var landscapeStubEnabled = true
    private val loadTaskCallback = object : Task.FinishCallback {
        private fun applySeasonLoadResult() {
            // These checks run before anything is cleared: the finishing task must have started
            // and stopped, and a season id must be pending.
            val task = seasonLoadTask ?: throw IllegalStateException("Required value was null.")
            if (task.isRunning()) {
                throw IllegalStateException("seasonLoadTask is running")
            }
            if (!task.isStarted()) {
                throw IllegalStateException("seasonLoadTask was not started")
            }
            val seasonId = loadingSeasonId
            if (seasonId == null) {
                throw IllegalStateException("SeasonBook, loadingSeasonId is null, skipped, this=" + this)
            }
            // Listeners are unhooked and the loading state is cleared before the success check, so
            // a failed or cancelled task leaves nothing behind.
            task.onStartSignal.removeListener(startListener)
            task.onFinishCallback = null

            loadingSeasonId = null
            seasonLoadTask = null
            if (!task.isSuccess()) return

            val spriteTree = task.spriteTree ?: throw IllegalStateException("Required value was null.")
            
            // A load that finishes after dispose only frees its tree.
            if (disposed) {
                spriteTree.dispose()
                return
            }

            loadedSeasonId = seasonId
            if (attached) {
                // The old view is removed before the old tree is disposed, so the container never
                // holds a disposed root.
                detachSeasonView()
            }
            this@SpriteTreeSeasonBook.spriteTree?.dispose()
            this@SpriteTreeSeasonBook.spriteTree = spriteTree
            if (preloadDeferred) {
                renderer.textureManager.register(spriteTree.getTexture())
            }
            val landscapeInfo = landscape.requireInfo()
            if (this@SpriteTreeSeasonBook.spriteTree != null) {
                // When the part is not attached now, the new tree waits for doAttach.
                if (attached) {
                    attachSpriteTree()
                }

            } else {
                val landscapeId = landscapeInfo.id
                val error = task.error
                val success = task.isSuccess()
                val cancelled = task.isCancelled()
                throw IllegalStateException(
                    "spriteTree is null, loadedSeasonId=" + seasonId + ", landscape=" + landscapeId + ", task.error=" + error + ", task.isSuccess=" + success + ", task.isCancelled=" + cancelled
                )
            }
        }

        override fun onFinish(e: TaskEvent) {
            if (!seasonStarted) {
                // Reported with severe but not thrown; the result is still applied and
                // endSeasonLoad still called.
                severe("Season load start is not recorded, path=" + basePath)
            }
            seasonStarted = false
            applySeasonLoadResult()
            landscape.endSeasonLoad()
        }
    }

    private fun markSeasonFile(path: String) {
        // The file name is the text after the first slash, e.g. "land/winter" gives "winter". It
        // must be one of SeasonFiles.names, or the call records both values on ErrorReporter and
        // throws.
        var index = path.indexOf("/")
        if (index == -1) {
            throw IllegalStateException("slash missing in path")
        }
        index += 1
        val fileName = path.substring(index)
        if (!SeasonFiles.names.contains(fileName)) {
            ErrorReporter.setParam("season", fileName)
            ErrorReporter.setParam("filePath", path)
            throw IllegalStateException("File name is not a season")
        }

        // 12 hours in debug mode, 7 days otherwise
        val usageMs = if (DebugFlags.isDebug) 43200000L else 604800000L
        YoModel.appdataRepo.markFileUsage(path, usageMs)
    }
    
    private fun scheduleSeasonFileMark() {
        val seasonId = loadedSeasonId ?: return
        val landscapePath = AppdataServer.buildRelativePathForLandscapeResource(landscapePath + "/" + seasonId)
        // Marking is posted to the scheduler and skipped if the part was disposed before it runs.
        Clock.scheduler.post {
            if (!disposed) {
                markSeasonFile(landscapePath)
            }
        }
    }

    private val fadeInListener = object : EventListener<Any?> {
        private fun onFadeInTick(t: Timer) {
            val timer = fadeInTimer ?: throw IllegalStateException("Required value was null.")
            alpha = alpha + timer.delta/600f // full fade-in takes 600 units of timer delta
            // Alpha is clamped at 1 and the timer is stopped and dropped. With a delta of 16 per
            // tick, alpha passes 1 on the 38th tick (37×16=592, 38×16=608).
            if (alpha > 1) {
                alpha = 1f
                timer.stop()
                timer.event.removeListener(this)
                fadeInTimer = null
                if(landscapeStub != null) {
                    removeLandscapeStub()
                }
            }
            applySeasonAlpha()
        }

        override fun onEvent(event: Any?) {
            onFadeInTick(event as Timer)
        }
    }

    constructor(name: String) : super(name)

    private fun applySeasonAlpha() {
        val v = view ?: throw IllegalStateException("Required value was null.")
        v.alpha = alpha
    }

    private fun startSeasonLoad() {
        val renderer = renderer
        // The view is first swapped for an empty container, so the old tree is not shown while the
        // new season loads; any running task is then cancelled and replaced.
        if (view != null) {
            detachSeasonView()
        }

        if (landscapeStub == null && landscapeStubEnabled) {
            createLandscapeStub()
        }
        seasonLoadTask?.cancel()
        loadingSeasonId = getSeasonId()
        val task =
            createSeasonLoadTask(renderer = renderer, seasonId = loadingSeasonId!!)
        task.start()
        seasonLoadTask = task
    }

    private fun buildSeasonPath(seasonId: String): String {
        // E.g. base "a" with no subFolder and season "winter" gives "a/winter"; with subFolder "s"
        // it gives "a/s/winter".
        val basePath = localPath ?: landscape.assetsPath
        var path = if (subFolder != null) basePath + "/" + subFolder else basePath
        path += "/" + seasonId
        return  path
    }

    /**
     * Reload season image if we need another one.
     */
    private fun reloadSeasonIfChanged() {
        val seasonId = getSeasonId()

        // loading process is started
        if (loadingSeasonId != null) {
            // A load already running for the wanted season is kept; a load for another season is
            // cancelled first.
            if (loadingSeasonId == seasonId) return

            // seasonId does not match loading season, cancel loading
            val task = seasonLoadTask ?: throw IllegalStateException("Required value was null.")
            task.cancel()
            this.seasonLoadTask = null
        }

        // Nothing loads when the tree on hand already matches, so repeated change notifications
        // cost only this comparison.
        if (loadedSeasonId == seasonId) return

        val renderer = renderer
        if (seasonLoadTask != null) {
            throw IllegalStateException("seasonLoadTask is not null, seasonId=" + seasonId)
        }
        loadingSeasonId = seasonId
        val task =
            createSeasonLoadTask(renderer = renderer, seasonId = loadingSeasonId!!)
        task.start()
        seasonLoadTask = task
    }

    private fun createLandscapeStub() {
        if ( landscapeStub != null ) throw RuntimeException("landscapeStub is not null")
        val landscapeStub = DisplayContainer(landscapeView)
        val landscapeViewTop = landscapeView.top
        val seasonContainer = dob as DisplayObjectContainer
        seasonContainer.addChild(landscapeStub)
        val stubOffset = 1
        // The stub sits one vectorScale unit above the landscape view's top and spans its width
        // and its top-to-bottom height; e.g. top 100 with vectorScale 2 gives y 98.
        landscapeStub.y = landscapeViewTop - stubOffset * vectorScale
        landscapeStub.width = landscapeView.width.toFloat()
        landscapeStub.height = (landscapeView.bottom - landscapeViewTop).toFloat()
        this.landscapeStub = landscapeStub
    }

    private fun attachSpriteTree() {
        spriteVisible = true
        val sprite = spriteTree ?: throw IllegalStateException("Required value was null.")
        val ob = sprite.getRoot() ?: throw IllegalStateException("Required value was null.")
        val seasonContainer = dob as DisplayObjectContainer
        seasonContainer.addChild(ob)
        setView(ob)
        // Fade-in only matters when a stub is covering the landscape; without one the season shows
        // at full alpha, also after a detach that cut a fade short.
        if(landscapeStub != null) {
            updateFadeIn()
        } else {
            alpha = 1f
            applySeasonAlpha()
        }
        onAttachHook()
    }

    private fun createSpriteTreeTask(renderer: Renderer, seasonId: String): SpriteTreeTask {
        var path = buildSeasonPath(seasonId)
        val dir = FilePaths.getDirectory(path)
        // For path "a/winter" this checks "a/winter.png"; if that file is missing, the disk task
        // loads the summer path instead.
        val fileName = dir + "/" + seasonId + ".png"
        val fileExists = FileUtils.exists(fileName)
        if (!fileExists) path = buildSeasonPath("summer")
        return SpriteTreeDiskLoadTask(renderer, path, 4)
    }

    private fun createNetworkFileTask(renderer: Renderer, seasonId: String): SpriteTreeTask {
        val rootUrl = AppdataServer.LANDSCAPE_ROOT_URL + "/" + landscapePath
        val virtualLandscapePath = AppdataServer.buildRelativePathForLandscapeResource(landscapePath + "/" + seasonId)
        val downloadDir = "appdata/landscape/" + landscapePath
        val task = SpriteTreeDownloadTask(landscape, seasonId, landscapeIndex, rootUrl, downloadDir)
        // The downloaded tree loads its textures with flags 12.
        task.textureFlags = 12
        // The season file is marked for usage when the download's load signal fires, once.
        task.loadSignal.addOnce(object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                markSeasonFile(virtualLandscapePath)
            }
        })
        // Registered once on start, so the landscape tracks the download among its load tasks.
        task.onStartSignal.addOnce { _ ->
            landscape.addLoadTask(task)
        }
        return task
    }

    private fun createSeasonLoadTask(renderer: Renderer, seasonId: String): SpriteTreeTask {
        // A season the local files have is loaded from them, also by a book bound to the server.
        val task: SpriteTreeTask = when (if (FileUtils.exists(buildSeasonPath(seasonId) + ".png")) 1 else fileResidence) {
            1 -> {
                createSpriteTreeTask(renderer, seasonId)
            }
            2 -> {
                createNetworkFileTask(renderer, seasonId)
            }
            else -> {
                throw IllegalStateException("Unexpected fileResidence=" + fileResidence)
            }
        }
        // The finish callback and start listener are shared by every task, so only the task held
        // in seasonLoadTask may still be running.
        task.ownsTexture = preloadDeferred
        task.onStartSignal.add(startListener)
        task.onFinishCallback = loadTaskCallback
        return task
    }

    private fun removeLandscapeStub() {
        val seasonContainer = dob as DisplayObjectContainer
        val stub = landscapeStub ?: throw IllegalStateException("Required value was null.")
        seasonContainer.removeChild(stub)
        stub.dispose()
        landscapeStub = null
    }

    private fun detachSeasonView() {
        spriteVisible = false
        onDetachHook()
        fadeInTimer?.stop()
        fadeInTimer?.event?.removeListener(fadeInListener)
        fadeInTimer = null
        val ob = view
        ob?.let {
            val seasonContainer = dob as DisplayObjectContainer
            if (it.parent === seasonContainer) {
                seasonContainer.removeChild(it)
            }
        }
        // The view is replaced by an empty container rather than null, so hasView stays true after
        // a detach.
        val container = DisplayObjectContainer()
        setView(container)
    }

    override fun doCreatePreloadTask(): Task {
        val renderer = renderer
        val seasonId = getSeasonId()
        if (seasonLoadTask != null) {
            throw IllegalStateException("seasonLoadTask is not null, seasonId=" + seasonId)
        }
        // The task is created but not started here; the returned TimeoutTask wraps it with a limit
        // of 2000L.
        this.loadingSeasonId = seasonId
        val task = createSeasonLoadTask(renderer = renderer, seasonId = loadingSeasonId!!)
        this.seasonLoadTask = task
        val timeoutTask = TimeoutTask(
            2000L,
            task
        )
        timeoutTask.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask")
        return timeoutTask
    }

    protected fun onAttachHook() {
    }

    protected fun onDetachHook() {
    }

    fun updateFadeIn() {
        // animate fade in
        val stage: MpStage = landscape.stage ?: throw IllegalStateException("Required value was null.")
        // An idle renderer skips the animation: the stub goes at once, and the view is shown at
        // full alpha.
        if (stage.renderer.isIdle()) {
            if (landscapeStub != null) {
                removeLandscapeStub()
            }
            alpha = 1f
            applySeasonAlpha()
            return
        }

        alpha = 0f
        applySeasonAlpha()
        if (fadeInTimer != null) {
            // Reported, not thrown; the new timer is stored in its place.
            ErrorReporter.error(IllegalStateException("seasonFadeInTimer != null"))
        }
        // Timer(16) ticks feed fadeInListener, which raises alpha until it reaches 1.
        val timer = Timer(16)
        timer.event.addListener(fadeInListener)
        timer.start()
        fadeInTimer = timer
    }

    override fun doDetach() {
        if (landscapeStub != null) {
            removeLandscapeStub()
        }
        detachSeasonView()
    }

    override fun doDispose() {
        renderer.stageEvent.removeListener(stageListener)
        val task = seasonLoadTask
        task?.let {
            debug("seasonLoadTask.isRunning()=" + it.isRunning())
            // A running task is cancelled; a task that is not running only loses its listeners, so
            // its callbacks cannot reach this disposed part.
            if (it.isRunning()) {
                it.cancel()
            } else {
                it.onStartSignal.removeListener(startListener)
                it.onFinishCallback = null
            }
            seasonLoadTask = null
        }
        val spriteTree = spriteTree
        if (spriteTree != null) {
            spriteTree.dispose()
        }
        this.spriteTree = null
        fadeInTimer?.stop()
        fadeInTimer?.event?.removeListener(fadeInListener)
        fadeInTimer = null

        super.doDispose()
    }

    override fun doStart() {
        scheduleSeasonFileMark()
    }

    override fun doAttachListeners() {
        renderer.stageEvent.addListener(stageListener)
    }

    override fun doApplyChanges() {
        reloadSeasonIfChanged()
    }

    fun setLandscape(landscape: Landscape, index: Int) {
        // After this, the seasons the local files lack are downloaded from the appdata server.
        fileResidence = 2
        val info = landscape.requireInfo()
        // The resolved path is used for the download root, the download directory and the usage
        // marks.
        this.landscapePath = AppdataServer.resolveNativeLandscapePath(info.id)
        this.landscapeIndex = index
    }

    override fun hasView(): Boolean {
        return view != null
    }

    override fun findDisplayObject(name: String?): DisplayObject? {
        // Lookups need an attached part with a loaded tree; a null name returns null, but only
        // after the attached check.
        if (!attached) throw IllegalStateException("SeasonBook is not attached")
        name ?: return null
        val spriteTree = spriteTree ?: throw IllegalStateException("Required value was null.")
        return spriteTree.findDisplayObject(name)
    }
    
    override fun doAttach() {
        // A load requested while detached starts now, and the attach ends here; the tree shows
        // when that load finishes.
        if (pendingStart) {
            pendingStart = false
            startSeasonLoad()
            return
        }
        val spriteTree = spriteTree
        // With no tree yet, only the stub is added, and only if it is enabled.
        if (spriteTree == null) {
            if (landscapeStubEnabled) {
                createLandscapeStub()
            }
            return
        }

        if (spriteTree.getRoot() == null) {
            throw IllegalStateException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, seasonId=" + loadedSeasonId + ", path=" + basePath)
        }
        attachSpriteTree()
        // After the tree on hand is shown, a different season is loaded if the current one has
        // changed.
        reloadSeasonIfChanged()
    }

    companion object
}
