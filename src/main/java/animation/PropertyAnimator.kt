/*
 * Drives dob.y through a ValueAnimator, eased slow at both ends, and relays its callbacks to this
 * animator's listeners. Call setDuration and y (the target) before start; starting while running
 * cancels first, then moves from the current y.
 */
package animation

import app.animation.Animator
import app.animation.AnimatorListener
import app.animation.ValueAnimator
import rs.lib.mp.pixi.DisplayObject
import util.PropertyWrapper

/**
 * Moves a display object's y to a target over the duration, eased.
 */
class PropertyAnimator(private val dob: DisplayObject) : Animator() {
    private val animator = ValueAnimator(object : PropertyWrapper<Float> {
        override fun get(): Float = dob.y

        override fun set(value: Float) {
            dob.y = value
        }
    })

    init {
        animator.setInterpolator(app.animation.AnimationDefaults.interpolator())
        // ValueAnimator.cancel sends cancel and then end, so listeners hear both for an
        // interrupted run.
        animator.addListener(object : AnimatorListener {
            override fun onAnimationCancel(animation: Animator) = dispatchCancel()

            override fun onAnimationEnd(animation: Animator) = dispatchEnd()
        })
    }

    fun setDuration(ms: Long) = animator.setDuration(ms)

    fun y(value: Float) = animator.setTargetValue(value)

    fun isRunning(): Boolean = animator.isRunning()

    fun start() = animator.start()

    fun cancel() = animator.cancel()
}
