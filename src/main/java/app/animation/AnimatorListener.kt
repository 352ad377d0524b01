/*
 * Receives an Animator's callbacks; AnimatorListenerAdapter gives empty defaults for both.
 */
package app.animation

interface AnimatorListener {
    fun onAnimationCancel(animation: Animator)

    fun onAnimationEnd(animation: Animator)
}
