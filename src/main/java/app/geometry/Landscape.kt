/*
 * Holds one landscape scene: its view, a tree of parts under rootPart, a physics world on the
 * stage, and signals that listeners subscribe to. Callers run init() first, which binds the stage
 * and context and builds the physics world, then activate() and deactivate() to attach and detach
 * the info, context and stage listeners. Dispose tears down rootPart, then the info, then the
 * physics world. Load failures from contentWatcher are parked in pendingTasks until
 * notifyPendingTasks() resolves them. Season loads are counted so seasonLoadedSignal fires once
 * all requests have ended.
 */
package app.geometry

import app.landscape.LandscapeStage
import app.parts.ContextPart
import app.physics.PhysicsEngine
import ba.Projector
import app.scene.SceneModel
import app.sky.ClassicSkyActor
import app.thread.mainThreadController
import app.thunder.Actor
import app.thunder.LandscapeContextDelta
import app.util.areEqual
import rs.core.MpLogger
import rs.core.event.DataEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.event.SimpleSignal
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.core.task.TaskErrorEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeTransform

abstract class Landscape : DisplayObjectContainer() {
    var shotId: String? = null
    var transform: LandscapeTransform? = null
    /**
     * Count of open season loads: beginSeasonLoad() increments it and endSeasonLoad() decrements
     * it, and a negative value throws.
     */
    private var seasonLoadRequests = 0
    var info: LandscapeInfo? = null
        set(value) {
            field = value
            threadController.checkThread()
        }

    lateinit var context: Actor
    private var atlasLoadTask: TextureAtlasLoadTask? = null
    /**
     * A value of -1 means no size has been set yet, and orientation reports 0 in that state.
     */
    var viewWidth = -1
        private set
    var viewHeight = -1
        private set
    /**
     * A value of -1 means no override, so effectiveHeight falls back to viewHeight.
     */
    var overrideHeight = -1
    var active = false
        private set
    /**
     * An unchanged value returns at once. Before init() or after dispose, only the field is
     * stored. Otherwise parts are updated before the subclass hook and playSignal, so listeners
     * see parts already switched.
     */
    var isPlay = false
        set(value) {
            if (field == value) return
            field = value
            if (!initialized) return
            if (isDisposed) return
            rootPart.setPlay(value)
            doPlayChange(value)
            playSignal.dispatch(null)
        }
    @JvmField
    val rootPart: RootPart = RootPart(this)
    private var landscapeView: LandscapeView? = null
    @JvmField
    protected var localPath: String? = null
    var initialized = false
        private set
    private var contextPart: ContextPart? = null
    private var initSignal = SimpleSignal()
    @JvmField
    var readySignal = Signal<Any?>()
    @JvmField
    var seasonLoadedSignal = SimpleSignal()
    @JvmField
    var viewChangedSignal = SimpleSignal()
    @JvmField
    var playSignal = Signal<Any?>()
    @JvmField
    var viewReadySignal = Signal<Any?>()
    @JvmField
    var updateSignal = Signal<Any?>()
    val taskQueue = TaskQueue()
    private var pendingTasks: ArrayList<TaskErrorEvent> = ArrayList()
    val viewsPart: ActorComponent = ActorComponent("views")
    val contentWatcher: CompositeTask

    // Failed tasks are held back until notifyPendingTasks() decides on them
    private val taskErrorListener = object : EventListener<TaskErrorEvent> {
        override fun onEvent(value: TaskErrorEvent) {
            pendingTasks.add(value)
            value.consume()
        }
    }

    val landscapeHeight: Int
        get() = requireLandscapeView().landscapeHeight

    /**
     * Returns 0 while either size is unset, 1 when taller than wide (1080x1920 gives 1), and 2
     * otherwise, including square views.
     */
    val orientation: Int
        get() = if (viewWidth == -1 || viewHeight == -1) 0 else if (viewWidth < viewHeight) 1 else 2

    val background: ClassicSkyActor
        get() = requireLandscapeView().classicSky

    val sceneModel: SceneModel
        get() = requireLandscapeView().sceneModel

    val textureAtlas: TextureAtlas?
        get() = atlasLoadTask?.getAtlas()

    val canvasHeight: Int
        get() = requireLandscapeView().getViewHeight()

    /**
     * With overrideHeight 500 and viewHeight 800 this gives 500; with overrideHeight -1 it gives
     * 800.
     */
    val effectiveHeight: Int
        get() = if (overrideHeight == -1) viewHeight else overrideHeight

    var projector: Projector
        get() = requireLandscapeView().projector
        set(value) {
            requireLandscapeView().projector = value
        }

    val renderer: Renderer
        get() = checkNotNull(stage).renderer

    val yoStage: LandscapeStage
        get() = stage as LandscapeStage

    val assetsPath
        get() = localPath?.let { "assets://$it" }

    private val creationTrace: Exception

    init {
        // The field already holds false, so the setter returns immediately and no part or signal
        // is touched.
        isPlay = false
        rootPart.add(viewsPart)
        name = "landscape"
        contentWatcher = CompositeTask().also {
            it.name = "Landscape content watcher"
            // Errors from tasks added through addLoadTask() reach taskErrorListener through this
            // watcher.
            it.setWatcher(true)
            it.onErrorSignal.add(taskErrorListener)
        }
        creationTrace = Exception()
    }

    /**
     * Kept in a field so setLandscapeView() removes the same function reference it added.
     */
    private val viewReadyCallback: () -> Unit = { viewReadySignal.dispatch(null) }

    private val infoChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // The cast assumes the event carries a LandscapeInfoDelta; any other payload throws
            // ClassCastException.
            val delta = (value as DataEvent).data as LandscapeInfoDelta
            this@Landscape.onInfoChanged(delta)
        }
    }

    private val contextChangeListener = object : EventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            val delta = value.data as LandscapeContextDelta
            // The subclass hook runs before the parts receive the delta.
            onContextChanged()
            rootPart.onContextChange(delta)
        }
    }

    private val stageUpdateListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            rootPart.onStageUpdate()
        }
    }

    fun requireLandscapeView(): LandscapeView = checkNotNull(landscapeView)

    fun requireInfo(): LandscapeInfo = checkNotNull(info)

    /**
     * Call on the thread checked by threadController. The stage is set before createPhysicsWorld()
     * because that method reads it through yoStage. initialized is set first, so play changes made
     * during doInit() already reach rootPart. ContextPart is added only after initSignal has
     * fired.
     */
    fun init(context: Actor, info: LandscapeInfo) {
        threadController.checkThread()
        initialized = true
        stage = context.stage
        this.context = context
        this.info = info
        localPath = info.localPath
        createPhysicsWorld()
        doInit()
        rootPart.init()
        initSignal.dispatch()
        val part = ContextPart(context)
        rootPart.add(part)
        contextPart = part
    }

    /**
     * Activate the landscape. Make it ready to play
     */
    fun activate() {
        // Needs init() to have run, because context is lateinit and requireInfo() throws while
        // info is null. Listeners are attached last, after every activation hook.
        active = true
        onActivate()
        rootPart.activate()
        onPrepare()
        requireInfo().onChange.add(infoChangeListener)
        context.onChange.add(contextChangeListener)
        checkNotNull(stage).readyEvent.add(stageUpdateListener)
    }

    open fun takeShot(shotId: String, callback: () -> Unit) {
        callback.invoke()
    }

    protected open fun onActivate() {}

    open fun getGroundY(): Int {
        val dob = requireLandscapeView().classicSky.dob
        // The sky's y plus the scaled landscape height: y 100, landscapeHeight 400 and scale 0.5
        // give 300.
        return (dob.y + requireLandscapeView().landscapeHeight * dob.scale).toInt()
    }

    fun loadAsset(s: String) {
        // Subclasses get first refusal, and rootPart sees the asset only when handlesAsset()
        // returns false.
        if (handlesAsset(s)) return
        rootPart.loadAsset(s)
    }

    protected abstract fun doInit()

    protected open fun handlesAsset(s: String): Boolean {
        return false
    }

    protected open fun onPreload(parent: CompositeTask) {}

    fun setLandscapeView(value: LandscapeView) {
        val oldValue = this.landscapeView
        // Setting the same instance again dispatches nothing.
        if (oldValue === value) return
        if (oldValue != null) {
            viewsPart.remove(oldValue)
            oldValue.onReady.remove(viewReadyCallback)
        }

        // The view is added only if it is not already a child of viewsPart, which avoids adding it
        // twice.
        if (viewsPart !== value.parent) {
            viewsPart.add(value)
        }
        landscapeView = value
        value.onReady.add(viewReadyCallback)
        // Fires after the new view is stored and subscribed, so listeners can already read it
        // through requireLandscapeView().
        viewChangedSignal.dispatch()
    }

    fun hasPendingTasks(): Boolean {
        return pendingTasks.size != 0
    }

    fun addLoadTask(task: Task) {
        threadController.checkThread()
        contentWatcher.add(task)
    }

    fun setViewSize(width: Int, height: Int) {
        if (areEqual(viewWidth, width) && areEqual(viewHeight, height)) return
        // A zero width or height is logged and ignored, so the previous size stays in place.
        if (width == 0 || height == 0) {
            severe("Landscape.setViewWidth(), unexpected input, viewportWidth=$width, viewportHeight=$height")
            return
        }
        viewWidth = width
        viewHeight = height
    }

    open val actionIds: List<String>
        get() {
            // Throws IllegalStateException when the manifest lists no actions.
            val actions = checkNotNull(requireInfo().manifest.actions)
            return actions.ids
        }

    /**
     * The subclass's tasks are added first, then rootPart's task if it returns one. The result may
     * have no children.
     */
    fun createPreloadTask(): Task {
        val result = CompositeTask()
        result.name = "Landscape preload, landscape=$this"
        onPreload(result)
        val t = rootPart.createPreloadTask()
        if (t != null) {
            result.add(t)
        }
        return result
    }

    protected open fun onPrepare() {}

    fun notifyPendingTasks(success: Boolean, error: Boolean) {
        if (pendingTasks.size == 0) return
        // The list is swapped out before resolving, so errors raised while resolving land in the
        // fresh list and wait for the next call. The loop never sees them.
        var ownedQueue = pendingTasks
        pendingTasks = ArrayList()
        var i = 0
        var n: Int = ownedQueue.size
        while (i < n) {
            val t: TaskErrorEvent? = ownedQueue[i]
            val resolver = t?.resolver
            if (resolver != null) {
                // Both flags are passed unchanged to every resolver; events without a resolver are
                // skipped.
                resolver.resolve(success, error)
            }
            i++
        }
    }

    fun deactivate() {
        active = false
        // Listeners are detached first, the reverse of activate(), so no events reach parts while
        // they deactivate.
        requireStage().readyEvent.remove(stageUpdateListener)
        context.onChange.remove(contextChangeListener)
        requireInfo().onChange.remove(infoChangeListener)
        contextPart?.dispose()
        rootPart.deactivate()
        onDeactivate()
    }

    protected open fun onDeactivate() {}

    fun handleKeyEvent(e: KeyEvent) {
        // If the subclass hook consumes the event, rootPart never receives it.
        onEventHandled(e)
        if (!e.consumed) {
            rootPart.handleKeyEvent(e)
        }
    }

    fun invalidate() {
        rootPart.invalidate()
    }

    fun refresh() {
        rootPart.refresh()
    }

    // Inserts the child in front of the first visible child that is nearer than the given distance
    fun addChildByDistance(parent: DisplayObjectContainer, mc: DisplayObject, distance: Float) {
        val size = parent.children.size
        var index = 0
        for (i in 0 until size) {
            val child = parent.getChildAt(i)
            if (child.isVisible) {
                // Children are taken in index order, far to near. pseudoZ, when set, is in pixels
                // and is divided by pixelsPerMeter: pseudoZ 200 at 10 px/m gives 20 m. That is
                // nearer than a distance of 30, so the new child goes before it. Invisible
                // children are stepped over but still counted. If no child is nearer, the new
                // child is appended at the end.
                var distanceMeters = child.distanceMeters
                if (!child.pseudoZ.isNaN()) {
                    val scale = if (requireLandscapeView().hasProjector) requireLandscapeView().projector.pixelsPerMeter else 1.0f
                    distanceMeters = child.pseudoZ / scale
                }
                if (distanceMeters < distance) {
                    break
                }
            }
            index++
        }
        parent.addChildAt(mc, index)
    }

    fun isSeasonLoading(): Boolean {
        return seasonLoadRequests != 0
    }

    fun beginSeasonLoad() {
        // Calls must pair with endSeasonLoad(). Two begins followed by two ends fire
        // seasonLoadedSignal exactly once, on the second end.
        seasonLoadRequests++
    }

    fun endSeasonLoad() {
        seasonLoadRequests--
        if (seasonLoadRequests < 0) {
            throw RuntimeException("\n    seasonLoadRequestCounter < 0, log...\n    ${MpLogger.log}\n    ".trimIndent())
        }
        if (seasonLoadRequests == 0) {
            seasonLoadedSignal.dispatch()
        }
    }

    protected open fun onEventHandled(e: KeyEvent) {}

    protected open fun onContextChanged() {}

    protected open fun onInfoChanged(delta: LandscapeInfoDelta) {}

    protected open fun doPlayChange(value: Boolean) {}

    override fun doBeforeChildrenDispose() {
        // Throws if rootPart was already disposed, so it is disposed exactly once.
        check(!rootPart.isDisposed) { "rootPart is already disposed" }
        rootPart.dispose()
    }

    override fun doDispose() {
        contentWatcher.onErrorSignal.remove(taskErrorListener)
        val info = this.info
        // The info is disposed only when it belongs to a thread other than the main one.
        if (info != null && info.threadController != mainThreadController()) {
            info.dispose()
        }
        super.doDispose()
        PhysicsEngine.getInstance().getAdapter().destroyWorld(yoStage.physicsWorldId)
        // Resetting the id to 0 makes a later createPhysicsWorld() build a new world instead of
        // clearing a destroyed one.
        yoStage.physicsWorldId = 0L
    }

    fun createPhysicsWorld() {
        val adapter = PhysicsEngine.getInstance().getAdapter()
        // An id of 0 means the stage has no world yet. Otherwise the existing world is cleared and
        // reused.
        if (yoStage.physicsWorldId == 0L) {
            yoStage.physicsWorldId = adapter.createWorld(9.8f, 0.02f)
        } else {
            adapter.clearWorld(yoStage.physicsWorldId)
        }
        // Runs on both paths, so every call leaves exactly one fresh body with a plane shape at
        // the origin.
        adapter.addPlaneShape(adapter.createBody(yoStage.physicsWorldId, 0.0f, 0.0f, 0.0f), 0.0f)
    }

    companion object {
        private var debug = false

        fun isDebug(): Boolean = debug
    }
}
