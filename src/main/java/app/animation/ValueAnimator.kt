package app.animation

import android.animation.TimeInterpolator
import animation.Tween
import util.PropertyWrapper

/**
 * Animates one float property to a target value, stepped by a [Tween].
 */
class ValueAnimator(property: PropertyWrapper<Float>) : Animator() {
    private val tween = Tween(property)

    init {
        // The tween reports only completed runs; cancel() below sends the cancel and end itself.
        tween.addListener { dispatchEnd() }
    }

    fun setDuration(ms: Long) {
        tween.setDuration(ms)
    }

    fun setStartDelay(ms: Long) {
        tween.startDelay = ms
    }

    fun setInterpolator(interpolator: TimeInterpolator) {
        tween.interpolator = interpolator
    }

    fun setTargetValue(value: Float) {
        tween.setTargetValue(value)
    }

    fun isRunning(): Boolean = tween.isRunning()

    /**
     * A running animation is cancelled first, then it starts from the property's current value.
     */
    fun start() {
        cancel()
        tween.start()
    }

    fun cancel() {
        // A stopped animator does nothing here, so a second cancel sends nothing.
        if (!tween.isRunning()) return
        tween.cancel()
        // Cancel is sent before end, as Animator promises.
        dispatchCancel()
        dispatchEnd()
    }
}
