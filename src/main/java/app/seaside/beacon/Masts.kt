/*
 * Sways every child of the masts container. On attach each child gets a random phase and a speed
 * near the base step, and a 33 ms timer advances the phase and sets rotation and a vertical bob
 * from its sine. Wind changes set amplitude to half the wind speed's magnitude and recolor the
 * masts; the timer runs only while playing and the wind's magnitude exceeds 2.
 */
package app.seaside.beacon

import debug.DebugFlags
import app.geometry.ActorComponent
import kotlin.random.Random
import app.thunder.LandscapeContextDelta
import timer.Timer
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayUtil
import color.ColorTransforms

class Masts : ActorComponent("masts_mc") {
    private var masts: Array<MastState> = arrayOf()
    private val timer = Timer(33)
    /**
     * Base phase step per tick in radians; each mast uses 1 to 1.25 times this.
     */
    private var swayAngle = 0.034906585f

    private fun updateAmplitude() {
        val amplitude = Math.abs(getContext().getWindSpeed()) / 2
        for (mast in masts) {
            mast.amplitude = amplitude
        }
        updateMastColors()
        updateTimer()
    }

    private fun updateMastColors() {
        val colorTransform = ColorTransforms.create()
        val actor = getContext()
        val distances = Sea.getDistances()
        actor.computeColorTransform(colorTransform, distances[0])
        for (mast in masts) {
            DisplayUtil.setColorTransformRecursive(mast.getDisplayObject(), colorTransform)
        }
    }

    private fun updateTimer() {
        val play = isPlay()
        val windSpeed = getContext().getWindSpeed()
        // With the timer disabled the masts stay in their last pose.
        timer.setEnabled(play && Math.abs(windSpeed) > 2.0f)
    }

    override fun onDetach() {
        masts = arrayOf()
        timer.onTick.remove(tickListener)
    }

    override fun onContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.wind) {
            updateAmplitude()
        } else if (delta.lightChanged) {
            updateMastColors()
        }
    }

    override fun onPlayChange(play: Boolean) {
        updateTimer()
    }

    override fun onAttach() {
        val container = getContainer()
        val count = container.children.size
        val states = ArrayList<MastState>()
        for (i in 0 until count) {
            val childAt = container.getChildAt(i)
            val mast = MastState(childAt)
            mast.baseY = childAt.y
            mast.angle = ((Random.nextFloat() * Math.PI * 2.0f).toFloat())
            mast.speed = swayAngle * ((Random.nextFloat() / 4.0f) + 1.0f)
            states.add(mast)
        }
        masts = states.toTypedArray()
        updateAmplitude()
        timer.onTick.add(tickListener)
    }

    private val tickListener = object : EventListener<Any?> {
        fun tick(value: Timer) {
            for (mast in masts) {
                mast.angle = mast.angle + (mast.speed / DebugFlags.timeScale)
                // The phase resets to zero after a full turn rather than subtracting 2π.
                if (mast.angle > 6.283185307179586) {
                    mast.angle = 0.0f
                }
                val mastDob = mast.getDisplayObject()
                // Amplitude is used as degrees and converted to radians; wind 10 gives amplitude
                // 5, so rotation peaks near 0.087 rad.
                mastDob.rotation = ((mast.amplitude * Math.sin(mast.angle.toDouble())) / 180.0f * Math.PI).toFloat()
                // The mast bobs up to 2 units above and below its base y, in step with the
                // rotation.
                mastDob.y = (mast.baseY + (2.0f * Math.sin(mast.angle.toDouble()))).toFloat()
            }
        }

        override fun onEvent(value: Any?) {
            tick(value as Timer)
        }
    }
}
