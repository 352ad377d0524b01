package app.train

import app.geometry.LandscapeView
import app.thunder.LandscapeContextDelta
import rs.core.event.DataEvent
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A train crossing the view on its line: its cars (TrainViews, the locomotive first) stand one
 * behind the other from the train's front at x. It runs at speed vx (px/ms, along its direction),
 * brakes to stop at stopX with doors open for stopMs, dispatching onStopChange true when it stops
 * and false when it goes on, and exits once wholly past the far edge of the view.
 */
open class Train(view: LandscapeView, val kind: String) : LandscapeActor(view, DisplayObjectContainer()) {
    val onStopChange = Signal<Boolean>()
    /**
     * The cars in the order added: the locomotive first, then the carriages.
     */
    val views = ArrayList<TrainView>()

    /**
     * Length of the train in view px.
     */
    val length: Float
        get() = views.sumOf { it.width.toDouble() }.toFloat() * scale

    var mood = 0
    var passengerDensity = 0f
    var carriageColor = 0xffffff
    var isStopped = false
        private set
    /**
     * Every car's doorways follow the change at once.
     */
    var isDoorOpen = false
        set(value) {
            field = value
            for (v in views) v.updateDoors()
        }

    /**
     * Where the front stops (view px), NaN: no stop.
     */
    var stopX = Float.NaN
    var stopMs = 6000L
    var cruiseSpeed = 0.12f
    /**
     * Set after the stop, so a train stops at most once and then builds back up to cruise speed.
     */
    private var stopDone = false
    private var stoppedMs = 0L

    /**
     * Braking and starting, px/ms per ms.
     */
    private val acceleration = 0.00004f

    /**
     * delta.all means everything changed: the cars relight and get the wind.
     */
    private val contextListener: (DataEvent) -> Unit = {
        val delta = it.data as LandscapeContextDelta
        if (delta.all || delta.lightChanged) for (v in views) v.applyColors()
        if (delta.all || delta.wind) for (v in views) v.updateWind(delta)
    }

    fun addView(view: TrainView) {
        // The car goes behind the cars so far, in unscaled px. With cars 100 and 80 wide, the
        // first is at -100 and the second at -180.
        view.x = -(length / scale) - view.width
        container.addChild(view)
        views.add(view)
    }

    /**
     * Starts the train on stage at the front position x, heading direction.
     */
    fun start() {
        // The train starts at cruise speed; braking in tick() slows it for the stop.
        vx = cruiseSpeed
        for (v in views) {
            v.onStart()
            v.updateStopPoint()
            v.applyColors()
            v.updateDoors()
        }
        // Removed in doStageRemoved.
        context.onChange.add(contextListener)
    }

    fun playSound(name: String, volume: Float) {
        // Maps the screen x to -1 at the visible left edge and 1 at the right, clamped for a train
        // off screen.
        val pan = ((screenX - landscapeView.visibleLeft) / landscapeView.visibleWidth * 2 - 1).coerceIn(-1f, 1f)
        context.soundManager.play(name, volume, pan, 0)
    }

    override fun tick(elapsed: Long) {
        super.tick(elapsed)
        val sign = directionSign
        // While stopped the train waits stopMs. Then it closes the doors, and the last branch
        // speeds it up from 0 on later ticks.
        if (isStopped) {
            stoppedMs += elapsed
            if (stoppedMs < stopMs) return
            isStopped = false
            isDoorOpen = false
            onStopChange.dispatch(false)
        } else if (!stopDone && !stopX.isNaN()) {
            // The distance still ahead of the stop in the travel direction; it is negative once
            // the front is past stopX.
            val toStop = (stopX - worldX) * sign
            // Braking starts within the distance v²/2a. At 0.12 px/ms and 0.00004 px/ms² that is
            // 180 px before stopX.
            if (toStop <= vx * vx / (2 * acceleration)) {
                vx = maxOf(0f, vx - acceleration * elapsed)
                // The train stops when its speed runs out or the front reaches or passes stopX,
                // since a long tick can overshoot.
                if (vx == 0f || toStop <= 0f) {
                    vx = 0f
                    stopDone = true
                    isStopped = true
                    stoppedMs = 0L
                    isDoorOpen = true
                    onStopChange.dispatch(true)
                    // The train does not move on the tick it stops.
                    return
                }
            }
        } else if (vx < cruiseSpeed) {
            vx = minOf(cruiseSpeed, vx + acceleration * elapsed)
        }
        worldX += sign * vx * elapsed
        val width = landscapeView.width
        // It exits only when the back, length behind the front, is past the far edge.
        if ((sign > 0 && worldX - length > width) || (sign < 0 && worldX + length < 0)) exited()
    }

    override fun doStageRemoved() {
        context.onChange.remove(contextListener)
        super.doStageRemoved()
    }
}
