package animation

import app.animation.Animator
import app.animation.AnimatorListener

/**
 * An AnimatorListener that does nothing; override what you need.
 */
open class AnimatorListenerAdapter : AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {
    }

    /**
     * Animator sends this after a cancel too, so overriding only this one hears both endings.
     */
    override fun onAnimationEnd(animation: Animator) {
    }
}
