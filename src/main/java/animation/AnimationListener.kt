/*
 * Called from Animation.dispatchEnd; Tween calls it only for uncancelled runs.
 */
package animation

fun interface AnimationListener {
    fun onAnimationEnd(animation: Animation)
}
