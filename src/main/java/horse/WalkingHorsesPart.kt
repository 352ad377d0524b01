package horse

import animal.AnimalSourceFactory
import ui.layout.ClipVectorSource
import app.thunder.LandscapeContextDelta
import debug.DebugFlags
import device.DeviceInfo
import app.geometry.ActorComponent
import math.MathUtil
import kotlin.random.Random
import report.ErrorReporter
import rs.core.event.EventListener
import rs.core.severe
import rs.core.task.ParallelTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Density
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import timer.Timer

open class WalkingHorsesPart(name: String, label: String? = null) : ActorComponent(name, label) {
    private var loadedSourceCount = 0
    private lateinit var rolesLoadedTask: ParallelTask
    private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>
    private lateinit var horseSources: Array<ClipVectorSource?>

    private val sources = arrayOfNulls<ClipVectorSource>(2)

    private var roleToPreload = -1
    private val ignitePreloadTimer = Timer(1000, 1)

    private val addHorseTimer = Timer(1000, 1)

    lateinit var areas: ArrayList<HorseArea>

    private var marfaCount = 0
    private var millieCount = 0

    var scale = 1f

    init {
        setDistance(1000f)
    }

    companion object

    private val roleLoadedListener = object : ClipVectorSource.Listener {
        override fun onReleased(source: ClipVectorSource?) {
            // Counts every report, including null ones. The preload task finishes after both roles
            // have answered, whether or not they loaded.
            loadedSourceCount++
            if (loadedSourceCount == 2) {
                rolesLoadedTask.done()
            }
        }
    }

    private val ignitePreloadListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            if (roleToPreload == -1) {
                severe("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
                return
            }

            loadSource(roleToPreload, sourceReadyCallback)
        }
    }

    private fun createRandomHorse(): WalkingHorsePart {
        // The first child's area is avoided, so a second horse tends to use a different area.
        val exceptArea = if (children.size != 0) (children[0] as WalkingHorsePart).getArea() else null
        var areaIndex = MathUtil.randomInt(0, areas.size - 1)
        var area = areas[areaIndex]
        if (exceptArea != null && area === exceptArea && areas.size > 1) {
            // This swap only picks between the first two areas, whatever the list size.
            areaIndex = if (areaIndex == 0) 1 else 0
            area = areas[areaIndex]
        }
        val hasMillie = sources[0] != null
        val hasMarfa = sources[1] != null
        var marfa = !hasMillie

        // Role 0 is Millie, role 1 is Marfa; a second Marfa is only allowed when the random pick says so
        if (hasMillie && (Random.nextFloat() >= 0.5f || !hasMarfa || marfaCount == 1)) {
            millieCount++
        } else {
            marfa = true
            marfaCount++
        }

        val part = addHorsePart(if (marfa) 1 else 0, area)
        add(part)

        var color = 0xffffff
        if (!marfa) {
            part.setHorseName("Millie")
            // The second Millie-role horse is named Franky. The 5% roll and the alternative option
            // below can override that name and color.
            if (millieCount == 2) {
                part.setHorseName("Franky")
                color = 0xE5E4E4
            }

            if (Random.nextFloat() < 0.05f) {
                part.setHorseName("Oilly")
                color = 0x555555
            }

            // The alternative option wins over both earlier choices.
            if (getContext().model.options.isAlternative()) {
                part.setHorseName("Billy")
                color = 0xBF9260
                if (millieCount == 2) {
                    part.setHorseName("Washy")
                    color = 0xEDBE8A
                }
            }
        } else {
            part.setHorseName("Marfa")
        }

        part.setColor(color)

        return part
    }

    private fun isNotWinter(): Boolean {
        val season = getContext().seasonState.seasonId
        return season != "winter"
    }

    private fun hasSources(): Boolean {
        return sources[0] != null || sources[1] != null
    }

    private fun createAtlasTasks() {
        // High-density screens (240 dpi and up) load with prefixIndex 3; others use -1.
        val prefixIndex = if (DeviceInfo.getDpi() >= 240) 3 else -1
        horseAtlasTasks = arrayOfNulls(2)
        horseSources = arrayOfNulls(2)
        var task = TextureAtlasLoadTask(getRenderer(), "landscape/share/animal/horse", 2)
        task.prefixIndex = prefixIndex
        horseAtlasTasks[0] = task
        task = TextureAtlasLoadTask(getRenderer(), "landscape/share/animal/cow", 2)
        task.prefixIndex = prefixIndex
        horseAtlasTasks[1] = task
    }

    private fun spawnInitialHorse() {
        val n = 1
        if (sources[0] != null) {
            areas.size
        }
        for (i in 0 until n) {
            val part = createRandomHorse()
            part.launch()
        }
    }

    private fun disposeHorses() {
        if (!hasSources()) {
            return
        }
        // Each dispose() must take the part out of children, or this loop never ends. A source is
        // released once for each horse that acquired it.
        while (children.size != 0) {
            val part = children[children.size - 1] as WalkingHorsePart
            val role = part.getActor().getRole()
            val source = checkNotNull(sources[role])
            source.release()
            part.dispose()
        }
    }

    private fun attachAtlasListener(role: Int, task: TextureAtlasLoadTask, callback: ClipVectorSource.Listener) {
        val loadListener = AtlasLoadListener(callback, this, role)
        task.loadAtlas(loadListener)
    }

    private val sourceReadyCallback = object : ClipVectorSource.Listener {
        override fun onReleased(source: ClipVectorSource?) {
            // Late results after detach are dropped, and null sources are never stored.
            if (!isAttached) {
                return
            }
            if (source == null) {
                return
            }
            if (roleToPreload == -1) {
                severe("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
                return
            }

            // The preload role is used only once, then cleared so a repeat tick is skipped with a
            // log.
            sources[roleToPreload] = source
            roleToPreload = -1
            // In winter the source is kept but no horse timer starts.
            if (!isNotWinter()) return
            updateAddTimer()
        }
    }

    private fun igniteRandomHorse() {
        val horsePart = createRandomHorse()
        horsePart.launch()
    }

    private fun refreshHorses() {
        // Entering winter removes existing horses. updateAddTimer then stops adding new ones.
        if (!isNotWinter()) {
            disposeHorses()
        }
        updateAddTimer()
    }

    private fun updateAddTimer() {
        // Two horses are allowed only when the role 0 source exists and there are several areas,
        // or the single area has equal startX and endX. Otherwise the limit is one.
        val maxHorses = if (sources[0] != null && (areas.size != 1 || areas[0].startX == areas[0].endX)) 2 else 1
        val on = isPlay() && hasSources() && isNotWinter() && children.size < maxHorses

        // Nothing to do when the timer is already in the wanted state; this also keeps a running
        // countdown from being restarted.
        if (on == addHorseTimer.isRunning) {
            return
        }

        if (!on) {
            addHorseTimer.stop()
            return
        }

        // The first horse comes after 1 s. Later ones wait a random 10 to 60 s, e.g. 25.3 gives
        // 25300 ms.
        val delay = if (children.size > 0) (MathUtil.randomFloat(10f, 60f) * 1000f).toLong() else 1000L

        if (!DebugFlags.noAnimation) {
            addHorseTimer.setDelay(delay)
            addHorseTimer.reset()
            addHorseTimer.start()
        }
    }

    override fun doCreatePreloadTask(): Task? {
        // Loading is deferred to attach unless one of these debug flags asks for an up-front
        // preload.
        if (!DebugFlags.noAnimation && !DebugFlags.preloadAll) {
            return null
        }

        rolesLoadedTask = ParallelTask()
        loadSource(0, roleLoadedListener)
        loadSource(1, roleLoadedListener)
        return rolesLoadedTask
    }

    override fun doDetach() {
        disposeHorses()
        // Both timer listeners are removed so no tick reaches a detached part.
        ignitePreloadTimer.onTick.remove(ignitePreloadListener)
        ignitePreloadTimer.stop()
        addHorseTimer.onTick.remove(timerListener)
        addHorseTimer.stop()
    }

    override fun doDispose() {

        var task = horseAtlasTasks[0]
        if (task != null) {
            // Unfinished loads are cancelled, and an atlas is disposed only if its task succeeded.
            if (!task.isFinished()) {
                task.cancel()
            }

            if (task.isSuccess()) {
                val a = task.requireAtlas()
                a.dispose()
            }
        }

        task = horseAtlasTasks[1]
        if (task != null) {
            if (!task.isFinished()) {
                task.cancel()
            }

            if (task.isSuccess()) {
                val a = task.requireAtlas()
                a.dispose()
            }
        }

        var s = horseSources[0]
        s?.disposeAll()

        s = horseSources[1]
        s?.disposeAll()
    }

    override fun doInit() {
        createAtlasTasks()
    }

    override fun doContextChange(delta: LandscapeContextDelta) {
        if (!hasSources()) return
        // Only full or season changes can change whether horses are shown.
        if (!(delta.all || delta.seasonChanged)) return
        refreshHorses()
    }

    override fun doPlay(value: Boolean) {
        addHorseTimer.setPlay(value)
        if (value) updateAddTimer()
    }

    private val timerListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            if (DebugFlags.noAnimation) {
                return
            }
            igniteRandomHorse()
            updateAddTimer()
        }
    }

    override fun doCommand(options: String?): Boolean {
        return when (options) {
            "q" -> {
                spawnTestHorse()
                true
            }
            else -> false
        }
    }

    fun addHorsePart(index: Int, area: HorseArea): WalkingHorsePart {
        if (!hasSources()) {
            error("WalkingHorsesPart.addHorsePart(), source missing, skipped")
        }
        // Throws when both source slots are empty, but a non-empty slot for the other role still
        // lets checkNotNull fail here if the requested role is missing.
        var movieClipsVectorSource = checkNotNull(sources[index])
        var clips = movieClipsVectorSource.acquire()
        var part = WalkingHorsePart(this, area, index, clips, "horse" + (children.size + 1))
        part.setDistance(getDistance())

        // The texture density sets the base scale. If Density.getScale gives 2 for this texture
        // and 1 for density 1, originalScale is 2, so with scale 1 the part is drawn at 0.5.
        val texturePriority = clips[0].frames[0].texture.priority
        var originalScale = if (texturePriority != -1) {
            Density.instance.getScale(texturePriority) / Density.instance.getScale(1)
        } else 1f
        val actor = part.getActor()
        part.setScale(scale / originalScale)
        val v = getVectorScale()
        actor.worldY = area.y * v

        area.onHorseAdded()
        return part
    }

    private fun spawnTestHorse() {
        var part = createRandomHorse()
        part.placeInView()
        part.startWalking()
    }

    fun removeHorsePart(part: WalkingHorsePart) {
        checkNotNull(sources[part.getActor().getRole()]).release()
        part.dispose()
        updateAddTimer()
    }

    fun getSource(role: Int): ClipVectorSource? {
        return horseSources[role]
    }

    /**
     * The callback runs at once if the source is already built, after the atlas loads if the task
     * is pending, and never if no task exists for the role.
     */
    fun loadSource(role: Int, callback: ClipVectorSource.Listener) {
        var s = horseSources[role]
        if (s != null) {
            callback.onReleased(horseSources[role])
            return
        }

        var task = horseAtlasTasks[role]
        if (task == null) {
            return
        }

        if (task.isFinished()) {
            attachAtlasListener(role, task, callback)
            return
        }

        // The task has not finished, so wait for its finish signal and start it if nobody else
        // has.
        task.onFinishSignal.add(AtlasFinishListener(task, this, role, callback))
        if (!task.isRunning()) {
            task.start()
        }
    }

    override fun doAttach() {
        // When role 0 is not yet built, a random role is loaded one timer tick (1000 ms) after
        // attach.
        var myRoleToPreload = if (Random.nextFloat() < 0.5f) 0 else 1
        sources[0] = getSource(0)
        sources[1] = getSource(1)

        if (sources[0] == null) {
            // This branch cannot run, since myRoleToPreload is always 0 or 1.
            if (myRoleToPreload == -1) {
                ErrorReporter.report(IllegalStateException("role is -1"))
            }
            roleToPreload = myRoleToPreload

            ignitePreloadTimer.onTick.add(ignitePreloadListener)
            ignitePreloadTimer.start()
        }

        // An initial horse is spawned right away only when a source is already available outside
        // winter.
        if (isNotWinter() && hasSources() && !DebugFlags.noAnimation) {
            spawnInitialHorse()
        }
        addHorseTimer.onTick.add(timerListener)
        updateAddTimer()
    }

    class AtlasFinishListener(
        private val task: TextureAtlasLoadTask,
        private val part: WalkingHorsesPart,
        private val role: Int,
        private val callback: ClipVectorSource.Listener) :
        EventListener<TaskEvent> {
        fun onAtlasFinished(event: TaskEvent) {
            // Unsubscribes before going on, so each finish signal loads the atlas for this
            // listener only once.
            task.onFinishSignal.remove(this)
            part.attachAtlasListener(role, task, callback)
        }

        override fun onEvent(value: TaskEvent) {
            onAtlasFinished(value)
        }
    }

    class AtlasLoadListener(
        private val callback: ClipVectorSource.Listener,
        private val part: WalkingHorsesPart,
        private val role: Int) :
        TextureAtlasLoadTask.LoadCallback {
        override fun onLoaded(atlas: TextureAtlas?) {
            // A failed load still reports back with null, so counters waiting on both roles still
            // advance.
            if (atlas == null) {
                callback.onReleased(null)
                return
            }
            part.horseSources[role] = AnimalSourceFactory.create(role, atlas)
            callback.onReleased(part.horseSources[role])
        }
    }
}
