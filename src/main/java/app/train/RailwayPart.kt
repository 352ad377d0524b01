package app.train

import app.crowd.MenDensityController
import app.geometry.ActorComponent
import app.man.ManFactory
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import skeleton.Armature
import timer.Timer

/**
 * A railway line at railY (view art px) with a station at stationX: once the train sprite tree
 * ("landscape/share/train") has loaded, passenger trains (diesel or steam, with carriages) run
 * along it, the first 2 s after attach, then one every 20 s divided by the passenger spawn curve
 * at the hour (so more often at rush hours). Each stops at the station and goes on.
 */
class RailwayPart(name: String) : ActorComponent(name) {
    var railY = 0f
    var stationX = 0f
    var carriageCount = 3

    /**
     * Scale of the train art (in units) in the view.
     */
    var trainScale = 0.3f
    var train: PassengerTrain? = null
        private set
    private var spriteTree: SpriteTree? = null
    private var loadTask: SpriteTreeDiskLoadTask? = null
    /**
     * Rearmed by schedule() for every next train, each time with a new delay.
     */
    private val timer = Timer(2000L, 1)

    init {
        timer.onTick.add { _: Timer -> launch(kotlin.random.Random.nextBoolean()) }
    }

    override fun doCreateContent(): DisplayObject = DisplayObjectContainer().also { it.name = name }

    override fun getContentParent(): DisplayObjectContainer = landscape.requireLandscapeView().displayRoot

    override fun doAttach() {
        // The tree is already loaded on a reattach, so the first train comes 2 s later with no new
        // load.
        if (spriteTree != null) {
            schedule(2000L)
            return
        }
        // The load task is kept in loadTask and reused on a later attach.
        val task = loadTask ?: SpriteTreeDiskLoadTask(renderer, "landscape/share/train", 4).also { loadTask = it }
        task.onFinishSignal.add { _: TaskEvent ->
            spriteTree = task.spriteTree
            // The load may finish after detach; then no train is scheduled until the next attach.
            if (isAttached && spriteTree != null) schedule(2000L)
        }
        task.start()
    }

    override fun doDetach() {
        // Detaching stops the timer and drops the running train, so none is left on a detached
        // view.
        timer.stop()
        train?.dispose()
        train = null
    }

    override fun doPlay(value: Boolean) {
        timer.setPlay(value)
    }

    override fun doDispose() {
        timer.stop()
        spriteTree?.dispose()
    }

    private fun schedule(ms: Long) {
        timer.setDelay(ms)
        timer.reset()
        timer.start()
    }

    /**
     * Sends a train (steam or diesel) in from beyond the edge it heads away from.
     */
    fun launch(steam: Boolean) {
        // There are no trains until the sprite tree has loaded.
        val tree = spriteTree ?: return
        val view = landscapeView
        val t = PassengerTrain(view)
        t.updateIntensity()
        t.carriageColor = TestColors.colors()[t.getColorIndex()]
        t.passengerDensity = t.getIntensity()
        t.direction = if (t.isFlipped()) 1 else 2
        t.scale = trainScale
        val passengers = PassengerFactory(ManFactory(tree), MenDensityController())
        val headlight = tree.getDisplayObject("head_light")
        val loco = if (steam) {
            val rod = Armature(tree.getDisplayObject("rod"))
            SteamLocomotive(t, view, tree.getDisplayObject("SteamLocomotive") as DisplayObjectContainer, rod, passengers.createEngineer(), headlight)
        } else {
            LocomotiveView(t, view, tree.getDisplayObject("DieselLocomotive") as DisplayObjectContainer, passengers.createEngineer(), headlight)
        }
        t.addView(loco)
        repeat(carriageCount) {
            val carriage = CarriageView(t, tree, view, tree.getDisplayObject("Carriage"), passengers)
            carriage.refreshCarriage()
            t.addView(carriage)
        }
        t.worldY = railY
        // The front starts at the edge the train enters from. The cars stand behind the front (see
        // addView), so the train rolls in from off view.
        t.worldX = if (t.directionSign > 0) 0f else view.width
        t.stopX = stationX
        // The next train is scheduled only once this one has left, so at most one runs from here.
        t.onExit.add { _ -> onTrainGone(t) }
        container.addChild(t)
        train = t
        t.start()
    }

    private fun onTrainGone(t: PassengerTrain) {
        // The field is cleared only if no newer train has replaced this one.
        if (train === t) train = null
        if (!isAttached) return
        val hour = context.clock.value()
        // A curve value of 2 gives 10 s to the next train, and 0.5 gives 40 s.
        schedule((20_000f / PassengerFactory.spawnCurve.evaluate(hour)).toLong())
    }
}
