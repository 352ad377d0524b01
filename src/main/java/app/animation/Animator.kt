package app.animation

/**
 * Base of the animators. A cancelled run tells its listeners onAnimationCancel and then
 * onAnimationEnd; a run that completes tells only onAnimationEnd.
 */
abstract class Animator {
    private val listeners = ArrayList<AnimatorListener>()

    fun addListener(listener: AnimatorListener) {
        listeners.add(listener)
    }

    fun removeAllListeners() {
        listeners.clear()
    }

    /**
     * Iterates over a copy, so a listener may add or remove listeners while it is being called.
     */
    protected fun dispatchCancel() {
        for (l in listeners.toTypedArray()) l.onAnimationCancel(this)
    }

    protected fun dispatchEnd() {
        for (l in listeners.toTypedArray()) l.onAnimationEnd(this)
    }
}
