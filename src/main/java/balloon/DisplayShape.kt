package balloon

import app.geometry.ActorComponent
import math.MathUtil
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import timer.Timer

/**
 * The hot-air balloon host: a container over the landscape's views (view px) where balloons
 * ("Balloon" of the landscape/share/balloon sprite tree) fly at 300 to 1500 m. The first one starts
 * within the view; while playing, another enters from the upwind side every 20 s while fewer than
 * two fly, and every 3 s the burner of one of them fires.
 */
class DisplayShape(name: String) : ActorComponent(name) {
    private var treeTask: SpriteTreeDiskLoadTask? = null
    private val viewBounds = Rectangle()
    private val launchTimer = Timer(20_000L)
    private val burnerTimer = Timer(3_000L)

    /**
     * At most two balloons: a tick launches only while fewer fly.
     */
    private val launchListener: (Timer) -> Unit = { if (balloons.size < 2) launch(false) }

    /**
     * Fires the burner of one random balloon, or does nothing when none fly.
     */
    private val burnerListener: (Timer) -> Unit = { balloons.randomOrNull()?.flashTime = 1f }

    /**
     * Built from the container's children on every read, as a new list, so removed balloons drop
     * out.
     */
    val balloons: List<Balloon>
        get() = container.children.filterIsInstance<Balloon>()

    override fun doCreatePreloadTask(): Task = SpriteTreeDiskLoadTask(renderer, "landscape/share/balloon", 4).also { treeTask = it }

    override fun doCreateContent(): DisplayObject = DisplayObjectContainer().also { it.name = name }

    override fun getContentParent(): DisplayObjectContainer = landscape

    override fun doAttach() {
        // The first balloon appears inside the view at once, without waiting 20 s.
        launch(true)
        launchTimer.onTick.add(launchListener)
        burnerTimer.onTick.add(burnerListener)
        // The timers take the current play state, so a paused landscape neither launches balloons
        // nor fires burners.
        launchTimer.setPlay(isPlay)
        burnerTimer.setPlay(isPlay)
        launchTimer.start()
        burnerTimer.start()
    }

    override fun doDetach() {
        launchTimer.stop()
        burnerTimer.stop()
        // The listeners are removed so that the next attach does not add them twice.
        launchTimer.onTick.remove(launchListener)
        burnerTimer.onTick.remove(burnerListener)
        // This iterates the new list from filterIsInstance, so destroyBalloon may change the
        // container meanwhile.
        for (balloon in balloons) balloon.destroyBalloon()
    }

    override fun doDispose() {
        treeTask?.dispose()
    }

    override fun doPlay(value: Boolean) {
        launchTimer.setPlay(value)
        burnerTimer.setPlay(value)
    }

    /**
     * Balloon art px to view px: the view's pixel scale.
     */
    fun getActorScale(): Float = landscapeView.pixelScale

    /**
     * The view's rectangle in the container's coordinates.
     */
    fun getViewBounds(): Rectangle {
        // The same Rectangle is returned on every call; a caller that keeps it sees later updates.
        viewBounds.width = landscapeView.viewWidth.toFloat()
        viewBounds.height = landscapeView.viewHeight.toFloat()
        return viewBounds
    }

    /**
     * A new distance (m) for a balloon to drift to.
     */
    fun nextTargetZ(): Float = MathUtil.randomFloat(300f, 1500f)

    private fun launch(inView: Boolean) {
        // There are no balloons until the sprite tree has loaded.
        val tree = treeTask?.spriteTree ?: return
        val balloon = Balloon(this, tree.getDisplayObject("Balloon"))
        BalloonSkin(context).updateSkin(balloon.container)
        balloon.heightTracking = true
        balloon.worldZ = nextTargetZ()
        val bounds = getViewBounds()
        // Half the scaled width, so a balloon starts wholly inside or wholly outside the view.
        val half = balloon.width * balloon.dobScale / 2
        // From 15% to 50% of the view height, measured down from its top.
        balloon.screenY = bounds.y + bounds.height * MathUtil.randomFloat(0.15f, 0.5f)
        balloon.screenX = when {
            inView -> MathUtil.randomFloat(bounds.x + half, bounds.x + bounds.width - half)
            // Off view on the side the balloon drifts in from: the left one when it moves right.
            balloon.vx > 0 -> bounds.x - half
            else -> bounds.x + bounds.width + half
        }
        container.addChild(balloon)
    }
}
