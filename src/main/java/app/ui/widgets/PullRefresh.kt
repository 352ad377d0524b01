/*
 * Shows a round refresh indicator that follows a downward drag on the landscape view's touch
 * controller, fading and rotating it as the pull grows, and asks the controller for a weather
 * update when the pull ends past 60 units. The constructor subscribes listeners to the touch
 * controller, and release() must be called to unsubscribe them and stop the animator. Drag data
 * sets pullOffset (pixels) and pullDistance (pixels divided by the DPI scale), and the press event
 * resets both, which sends the view back to its target. Drawing needs getOrCreateView() first:
 * without a view, position and progress updates return early.
 */
package app.ui.widgets

import anim.Animations
import app.animation.Animator
import animation.AnimatorListenerAdapter
import animation.PropertyAnimator
import app.controls.UiControl
import app.geometry.LandscapeTouchController
import device.DeviceInfo
import java.util.HashMap
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsEvent
import ui.header.StageContainer
import y7.Clock
import math.MathUtil

open class PullRefresh(private val screen: StageContainer) {
    private var view: RefreshSwitch? = null
    private var animation: PropertyAnimator? = null
    /**
     * Last applied position; NaN at first, so the first applyPosition never matches it and always
     * applies.
     */
    private var y = Float.NaN
    private var x = Float.NaN
    /**
     * Resting position from setTargetPosition; NaN until then, so the first call always differs
     * and applies.
     */
    private var targetX = Float.NaN
    private var targetY = Float.NaN
    private var pullOffset = Float.NaN
    private var pullDistance = Float.NaN

    private val positionListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
        }
    }

    private val pullEndListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            pullOffset = 0f
            // Runs while pullDistance still holds the drag's value, so the threshold check below
            // sees the finished pull before it is cleared.
            applyPosition()
            // Pulled far enough: request a weather update
            if (pullDistance > 60.0f) {
                scheduleWeatherUpdate()
            }
            pullDistance = 0f
        }
    }

    private fun scheduleWeatherUpdate() {
        // Runs fetchWeather through the main-thread handle from Clock rather than directly inside
        // this listener.
        Clock.getMainThread().post { fetchWeather() }
    }

    private fun fetchWeather() {
        // Only a result of exactly true skips the request, so a pull during a load does not start
        // a second one.
        if (this.screen.getController().isLoadingWeather() == true) {
            return
        }
        val event = HashMap<String, String>()
        event.put("name", "pull_update_weather")
        this.screen.getController().updateWeather()
    }

    private val scrollListener = object : EventListener<RsEvent> {
        override fun onEvent(event: RsEvent) {
            val dragPoint = getTouchController().getDragPoint() ?: throw IllegalStateException("Required value was null.")
            // Clamped at 0, so dragging above the start point gives no pull; e.g. start y 100,
            // event y 220 gives dy 120.
            val dy: Float = Math.max(0f, event.y - dragPoint.values()[1])

            // With dy 120 and a DPI scale of 2, pullDistance is 60: full alpha and a rotation of π
            // (half a turn).
            pullDistance = dy / DeviceInfo.getDpiScale()
            applyPullProgress(pullDistance)
            pullOffset = dy
            applyPosition()
        }
    }

    private fun getTouchController(): LandscapeTouchController {
        return this.screen.getController().getRootView().getLandscapeView().getTouchController()
    }

    private val pullListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Runs on each tick while the view animates back, turning its current height above
            // targetY into progress so the fade and spin unwind with the motion.
            val position: DisplayObject = view ?: throw IllegalStateException("Required value was null.")

            val y: Float = position.y
            if (y.isNaN()) {
                return
            }
            val offset: Float = Math.max(0f, y - targetY)
            val progress: Float = offset / DeviceInfo.getDpiScale()
            applyPullProgress(progress)
        }
    }

    private val animationEndListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // Stops the per-tick progress updates once the return animation finishes.
            val dispatcher = screen.getController().getTicker().onTick ?: throw IllegalStateException("Required value was null.")
            dispatcher.remove(pullListener)
        }
    }

    init {
        val model = getTouchController()
        model.dragMoveEvent.add(this.positionListener)
        model.dragDataEvent.add(this.scrollListener)
        model.pressEvent.add(this.pullEndListener)
    }

    protected fun applyPullProgress(distance: Float) {
        // Fades in over a pull of 5 to 60 units; the icon reaches only 0.7 at 60 and jumps to 1
        // beyond it, marking that a release will refresh.
        val alpha = MathUtil.map(distance, 5f, 60f, 0f, 1f)
        val view = this.view ?: return
        view.alpha = alpha
        var iconAlpha = MathUtil.map(distance, 5f, 60f, 0f, 0.7f)
        if (distance > 60.0f) {
            iconAlpha = 1f
        }
        // Multiplies by the scheme alpha, the same base value RefreshSwitch gives the icon, so
        // theme transparency is kept.
        val schemeAlpha = view.requireStage().colorScheme.getFloat("alpha")
        view.icon.alpha = iconAlpha * schemeAlpha
        // Half a turn per 60 units of pull: 30 gives π/2.
        val rotation = (Math.PI * distance / 60.0).toFloat()
        view.rotation = rotation
    }

    private fun applyPosition() {
        val view = this.view ?: return
        val px = targetX
        var py = targetY + pullOffset
        // Skips work when the computed position equals the last applied one.
        if (x != px || y != py) {
            x = px
            y = py
            // While a finger drags, or while the view is invisible, the view jumps straight to the
            // position instead of animating.
            if (getTouchController().isDragging() || view.alpha == 0f) {
                view.x = x
                view.y = y
                return
            } else {
                var a = this.animation
                // The animator is built once with a 400 ms duration and reused, so its end
                // listener is attached only once.
                if (a == null) {
                    a = Animations.animate(view)
                    a.setDuration(400)
                    this.animation = a
                    a.addListener(this.animationEndListener)
                }
                a.y(py)
                // A running animation is cancelled and restarted toward the new y.
                if (a.isRunning()) {
                    a.cancel()
                }
                a.start()

                val dispatcher = this.screen.getController().getTicker().onTick ?: throw IllegalStateException("Required value was null.")
                dispatcher.add(this.pullListener)
            }
        }
    }

    fun release() {
        val model = getTouchController()
        model.dragMoveEvent.remove(this.positionListener)
        model.dragDataEvent.remove(this.scrollListener)
        model.pressEvent.remove(this.pullEndListener)

        val a = this.animation
        // Tick cleanup happens only if an animator was ever created, since pullListener is added
        // only alongside one.
        a?.let {
            it.removeAllListeners()
            it.cancel()
            this.animation = null

            val dispatcher = this.screen.getController().getTicker().onTick ?: throw IllegalStateException("Required value was null.")
            if (dispatcher.has(this.pullListener)) {
                dispatcher.remove(this.pullListener)
            }
        }
    }

    fun getOrCreateView(): UiControl {
        var result: RefreshSwitch? = this.view
        // Creates and initializes the switch once; later calls return the same instance.
        if (result == null) {
            result = RefreshSwitch()
            this.view = result
            result.init()
        }
        return result
    }

    fun setTargetPosition(px: Float, py: Float) {
        if (targetX != px || targetY != py) {
            targetX = px
            targetY = py
            applyPosition()
        }
    }

    companion object {
    }
}
