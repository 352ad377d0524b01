package animation

/**
 * Base of the animations: keeps the listeners told when an animation runs to its end.
 */
abstract class Animation {
    private val listeners = ArrayList<AnimationListener>()

    /**
     * No duplicate check: a listener added twice is called twice.
     */
    fun addListener(listener: AnimationListener) {
        listeners.add(listener)
    }

    fun removeAllListeners() {
        listeners.clear()
    }

    /**
     * Calls a copy of the list, so a listener may add or remove listeners.
     */
    protected fun dispatchEnd() {
        for (l in listeners.toTypedArray()) l.onAnimationEnd(this)
    }
}
