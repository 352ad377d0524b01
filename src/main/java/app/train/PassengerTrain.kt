/*
 * Passenger train with a random flip flag and a color index, whose intensity is recomputed from
 * the shared spawn curve at the current clock value, then randomly jittered and limited on each
 * updateIntensity call. The color index is sampled from the ramp on the first update unless
 * setColorIndex has already set it.
 */
package app.train

import app.geometry.LandscapeView
import gradient.GradientRamp
import math.MathUtil
import kotlin.random.Random
import rs.core.log
import gradient.RampStop

class PassengerTrain(landscapeView: LandscapeView) : Train(landscapeView, "passenger") {
    private var intensity: Float = 0f
    private val colorRamp = GradientRamp(
        arrayOf(
            RampStop(0.1f, 0x7C3131),
            RampStop(0.3f, 0x385675),
            RampStop(0.6f, 0x517840)
        )
    )
    private var colorIndex = -1
    /**
     * Chosen once per instance with even odds.
     */
    private val flipped = Random.nextDouble() < 0.5

    fun getColorIndex(): Int {
        return colorIndex
    }

    fun isFlipped(): Boolean {
        return flipped
    }

    companion object {
        /**
         * Shared by all instances; only the init block reads and increments it.
         */
        private var instanceCount = 0
    }

    init {
        log("testColorIndex=${instanceCount % TestColors.colors().size}")
        instanceCount++
    }

    fun getIntensity(): Float {
        return intensity
    }

    fun updateIntensity() {
        if (colorIndex == -1) {
            colorIndex = colorRamp.sample().toInt()
        }
        val mul = context.clock.value()
        intensity = PassengerFactory.spawnCurve.evaluate(mul)
        // Jitter example: a curve value of 0.3 may double to 0.6 (20% chance) and may then be
        // forced to 1 (10% chance). At 0.5 or above it may instead halve, or drop to 0.1.
        if (intensity < 0.5f) {
            if (Random.nextDouble() < 0.2) intensity *= 2
            if (Random.nextDouble() < 0.1) intensity = 1f
        } else {
            if (Random.nextDouble() < 0.2) intensity /= 2
            if (Random.nextDouble() < 0.1) intensity = 0.1f
        }
        intensity = MathUtil.limit(1f, intensity)
    }

    fun setColorIndex(value: Int) {
        colorIndex = value
    }
}
