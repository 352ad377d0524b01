package particles

import base.Range
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Texture

/**
 * A puff emitter (smoke, steam) placed where it sits in its parent: while emitting and playing it
 * sends out a puff of one of the textures every minDelay..maxDelay ms (sooner with higher
 * intensity) into its own layer in puffContainer, so the puffs stay where they were let out. A
 * puff moves by direction (px/s) times a speed of speedRange plus the wind, grows from the low to
 * a high end of scaleRange (as px of size) and fades from puffAlpha to 0 within 2 s.
 */
class Puff(private val textures: Array<Texture>, puffContainer: DisplayObjectContainer) : DisplayObjectContainer() {
    /**
     * The layer lives in puffContainer, not in this emitter, so puffs already let out keep their
     * place when the emitter moves.
     */
    private val layer = DisplayObjectContainer().also { puffContainer.addChild(it) }
    private val puffs = ArrayList<Particle>()
    private var windX = 0f
    private var windY = 0f
    private var play = false
    private var emitting = true
    /**
     * Starts at 0, so the first step that may emit lets a puff out at once.
     */
    private var untilNext = 0L
    var intensity = 1f
    var minDelay = 300L
    var maxDelay = 600L
    var scaleRange = Range(10f, 40f)
    var speedRange = Range(0.5f, 1f)
    var puffAlpha = 0.5f
    var directionX = 0f
    var directionY = -100f

    private class Particle(val image: RegionImage, val vx: Float, val vy: Float, val size: Float) {
        var age = 0L
    }

    /**
     * Held as one value so the very same reference can later be removed from the ticker.
     */
    private val tick: (Long) -> Unit = { dt -> step(dt) }

    fun setWindX(value: Float) {
        windX = value
    }

    fun setWindY(value: Float) {
        windY = value
    }

    fun setEmitting(value: Boolean) {
        emitting = value
    }

    fun isEmitting(): Boolean = emitting

    fun setPlay(value: Boolean) {
        play = value
        updateTicker()
    }

    /**
     * The layer the puffs are in (its colour transform colours them).
     */
    fun getSprite(): DisplayObject = layer

    /**
     * Removes the puffs out and lets the next one out at once.
     */
    fun reset() {
        for (p in puffs) layer.removeChild(p.image)
        puffs.clear()
        untilNext = 0L
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateTicker()
    }

    override fun doStageRemoved() {
        stage?.ticker?.onTick?.remove(tick)
        super.doStageRemoved()
    }

    override fun doDispose() {
        stage?.ticker?.onTick?.remove(tick)
        layer.dispose()
        super.doDispose()
    }

    private fun updateTicker() {
        // Without a stage there is no ticker yet; doStageAdded calls this again. Removing first
        // keeps the listener from being added twice.
        val ticker = stage?.ticker ?: return
        ticker.onTick.remove(tick)
        if (play) ticker.onTick.add(tick)
    }

    private fun step(dt: Long) {
        if (isDisposed) return
        val it = puffs.iterator()
        while (it.hasNext()) {
            val p = it.next()
            p.age += dt
            // Life fraction 0..1: an age of 500 ms gives 0.25.
            val f = p.age / LIFE_MS.toFloat()
            if (f >= 1f) {
                layer.removeChild(p.image)
                it.remove()
                continue
            }
            // dt is in ms and speeds in px/s: vy -100 over a 16 ms step moves 1.6 px up.
            p.image.x += (p.vx + windX) * dt / 1000f
            p.image.y += (p.vy + windY) * dt / 1000f
            // The drawn width grows from 30% of size to 100%: size 40 on an 80 px frame starts at
            // scale 0.15. The frame width is floored at 1 so the division cannot be by zero.
            p.image.scale = p.size * (0.3f + 0.7f * f) / p.image.requireRegion().frame.width.coerceAtLeast(1f)
            p.image.alpha = puffAlpha * (1f - f)
        }
        // Existing puffs keep moving and fading while emission is off.
        if (!emitting || intensity <= 0f || parent == null) return
        untilNext -= dt
        if (untilNext > 0) return
        // Intensity is floored at 0.1, so a delay is at most ten times the drawn one; intensity 2
        // with a drawn 400 ms gives 200 ms.
        untilNext = ((minDelay + (maxDelay - minDelay) * kotlin.random.Random.nextFloat()) / intensity.coerceAtLeast(0.1f)).toLong()
        emit()
    }

    private fun emit() {
        val image = RegionImage(textures[kotlin.random.Random.nextInt(textures.size)])
        // The emitter's own origin, taken into the layer's coordinates.
        val at = layer.globalToLocal(localToGlobal(Point(0f, 0f)))
        image.x = at.x
        image.y = at.y
        val speed = speedRange.min + (speedRange.max - speedRange.min) * kotlin.random.Random.nextFloat()
        val size = scaleRange.min + (scaleRange.max - scaleRange.min) * kotlin.random.Random.nextFloat()
        layer.addChild(image)
        puffs.add(Particle(image, directionX * speed, directionY * speed, size))
    }

    private companion object {
        const val LIFE_MS = 2000L
    }
}
