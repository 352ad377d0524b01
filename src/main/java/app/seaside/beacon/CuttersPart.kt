/*
 * Spawns Cutter children on the sea. On attach it starts two cutters mid-path when the water level
 * is a non-negative number. A timer then spawns one cutter after a random 5 to 30 second delay and
 * re-arms itself, but only while playing and the level is above zero. Each spawn picks a lane kind
 * by chance, a finished cutter is disposed, and the special event "w" spawns one at once.
 */
package app.seaside.beacon

import app.geometry.ActorComponent
import math.MathUtil
import kotlin.random.Random
import timer.Timer
import rs.core.event.EventListener

class CuttersPart : ActorComponent() {
    private val spawnTimer = Timer(1000L, 1)

    private fun spawnCutter(kind: Int): Cutter? {
        // -1 means choose the kind at random.
        val actualKind = if (kind == -1) {
            pickCutterKind()
        } else {
            kind
        }

        val cutter = Cutter(actualKind)
        add(cutter)

        // A cutter left without a dob is removed again and not returned, so callers must handle
        // null.
        if (cutter.dob == null) {
            remove(cutter)
            return null
        }

        return cutter
    }

    private fun spawnInitial() {
        val level = getContext().getWeather().water.getLevel()
        if (level.isNaN()) return
        if (level < 0.0f) return

        for (i in 0..1) {
            val cutter = spawnCutter(-1)
            cutter?.launch(true)
        }
    }

    private fun pickCutterKind(): Int {
        val roll = Random.nextFloat()
        // Gives kind 2 with 20% chance, kind 1 with 10% and kind 0 with 70%.
        return when {
            roll < 0.2 -> 2
            roll < 0.3 -> 1
            else -> 0
        }
    }

    private fun scheduleSpawn() {
        spawnTimer.stop()

        val level = getContext().getWeather().water.getLevel()
        if (!isPlay()) {
            return
        }
        // The negated comparison also rejects NaN, so no spawn is scheduled for an unknown or zero
        // level.
        if (!(level > 0.0f)) {
            return
        }

        // A random value of 12.5 gives a 12500 ms delay.
        val delay = (MathUtil.randomRange(5.0f, 30.0f) * 1000.0f).toLong()
        spawnTimer.setDelay(delay)
        spawnTimer.reset()
        if (isPlay()) {
            spawnTimer.start()
        }
    }

    private val spawnListener = object : EventListener<Any?> {
        fun tick(value: Timer) {
            if (!isAttached) throw IllegalStateException("not attached")

            val cutter = spawnCutter(-1)
            cutter?.launch()
            scheduleSpawn()
        }

        override fun onEvent(value: Any?) {
            val timer = value as Timer
            tick(timer)
        }
    }

    override fun onDetach() {
        removeAll()
        spawnTimer.onTick.remove(spawnListener)
        spawnTimer.stop()
    }

    override fun onPlayChange(play: Boolean) {
        spawnTimer.setEnabled(play)
        scheduleSpawn()
    }

    override fun onSpecialEvent(name: String): Boolean {
        return when (name) {
            "w" -> {
                spawnCutter(-1)?.launch()
                true
            }
            else -> false
        }
    }

    fun getSea(): Sea = parent as Sea

    fun onCutterDone(cutter: Cutter) {
        cutter.dispose()
    }

    override fun onAttach() {
        spawnInitial()
        scheduleSpawn()
        spawnTimer.onTick.add(spawnListener)
    }
}
