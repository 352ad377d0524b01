package app.animation

import android.animation.TimeInterpolator
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * Each call makes a new interpolator, so animators never share one.
 */
object AnimationDefaults {
    /**
     * The app's easing: slow at both ends.
     */
    fun interpolator(): TimeInterpolator = AccelerateDecelerateInterpolator()
}
