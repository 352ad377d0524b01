package garland

import app.thunder.NewYear
import color.ColorTransforms
import j8.Ticker
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The lights of a garland: the container's children are its bulbs, shown only in the New Year and
 * coloured by the light transform, with brightness as their alpha. By day all bulbs show; at night
 * they blink in turn, by the clock while playing: in mode n bulb i is in group i % n, and the
 * groups light one after another, each for cycleDuration / n ms.
 */
class GarlandController(private val container: DisplayObjectContainer, private val clock: Ticker) {
    var brightness = 1f
    /**
     * Ms of one round of all groups.
     */
    var cycleDuration = 1000f
    private var mode = 1
    private var newYear: NewYear? = null
    private var playing = false
    private var lightOn = false
    private var time = 0f
    private val lightTransform = ColorTransforms.create()

    /**
     * Time wraps within one cycle, so the group index in update() stays below mode.
     */
    private val tickListener: (Long) -> Unit = { delta ->
        time = (time + delta) % cycleDuration
        update()
    }

    fun setNewYear(value: NewYear) {
        newYear = value
        update()
    }

    fun setMode(value: Int) {
        mode = value
        update()
    }

    fun setPlaying(value: Boolean) {
        if (playing == value) return
        playing = value
        // The listener is kept in a field so remove() gets the same instance that add() got.
        if (value) clock.onTick.add(tickListener) else clock.onTick.remove(tickListener)
    }

    fun updateLight(ct: FloatArray, on: Boolean) {
        ColorTransforms.copy(ct, lightTransform)
        // Slot 3 is the alpha multiplier, overwritten with brightness after the copy.
        lightTransform[3] = brightness
        lightOn = on
        update()
    }

    fun dispose() {
        setPlaying(false)
    }

    private fun update() {
        val shown = newYear?.isActive() == true
        // Mode 4, a 1000 ms cycle and time 600 give group 2: bulbs 2, 6, 10 and so on light.
        val group = (time / cycleDuration * mode).toInt()
        for (i in 0 until container.children.size) {
            val bulb = container.getChildAt(i)
            // When lightOn is false every bulb shows; outside the New Year none does.
            bulb.isVisible = shown && (!lightOn || i % mode == group)
            bulb.setColorTransform(lightTransform)
        }
    }
}
