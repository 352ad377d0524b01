package bolt

import android.os.Handler
import android.os.Looper
import sound.Sound

/**
 * One lightning bolt. After start() it waits ignitionDelayMs plus its delay fraction of
 * baseDelayMs, flashes for flashDurationMs with intensity `strength`, and its thunder sounds
 * baseDelayMs after the flash began (the sound travels slower than the light). It finishes when
 * both the flash and the thunder are over. Callbacks run on the thread that called start().
 */
class Thunderbolt(
    private val strength: Float,
    private val baseDelayMs: Long,
    private val ignitionDelayMs: Long,
    private val flashDurationMs: Long,
) {
    fun interface Listener {
        fun handle(bolt: Thunderbolt)
    }

    /**
     * -1 (left edge) .. 1 (right edge).
     */
    var pan = 0f

    val position: Float
        get() = pan

    /**
     * Ids count up from bolt_1 across all bolts.
     */
    private val uin = "bolt_" + nextUin++
    private var pixelLength = 1f
    private var delayFraction = 0f
    private var sound: Sound? = null
    private var soundName: String? = null
    private var soundVolume = 1f
    private var soundPan = 0f
    private var onFlashStart: Listener? = null
    private var onFlashEnd: Listener? = null
    private var onFinish: Listener? = null
    private var flashing = false
    private var handler: Handler? = null

    fun setPixelLength(value: Float) {
        pixelLength = value
    }

    fun setSound(value: Sound) {
        sound = value
    }

    fun setSoundName(value: String) {
        soundName = value
    }

    fun setSoundVolume(value: Float) {
        soundVolume = value
    }

    fun setSoundPan(value: Float) {
        soundPan = value
    }

    fun setDelayFraction(value: Float) {
        delayFraction = value
    }

    fun setOnFlashStart(l: Listener) {
        onFlashStart = l
    }

    fun setOnFlashEnd(l: Listener) {
        onFlashEnd = l
    }

    fun setOnFinish(l: Listener) {
        onFinish = l
    }

    fun start() {
        // The calling thread needs a Looper, or checkNotNull throws IllegalStateException.
        val h = Handler(checkNotNull(Looper.myLooper()))
        handler = h
        // Ignition 500, fraction 0.5 and base 2000 give a flash at 1500 ms and thunder at 3500. A
        // 200 ms flash ends at 1700, and the bolt finishes at 3500.
        val flashAt = ignitionDelayMs + (delayFraction * baseDelayMs).toLong()
        val thunderAt = flashAt + baseDelayMs
        h.postDelayed({
            flashing = true
            onFlashStart?.handle(this)
        }, flashAt)
        h.postDelayed({
            flashing = false
            onFlashEnd?.handle(this)
        }, flashAt + flashDurationMs)
        h.postDelayed({
            val name = soundName
            // The thunder is silent when no sound or sound name was set.
            if (name != null) sound?.play(name, soundVolume, soundPan)
        }, thunderAt)
        h.postDelayed({
            // A cancel() after this point does nothing.
            handler = null
            onFinish?.handle(this)
        }, maxOf(flashAt + flashDurationMs, thunderAt))
    }

    /**
     * Drops what has not happened yet; a flash in progress ends (its flash-end callback runs),
     * the finish callback runs.
     */
    fun cancel() {
        val h = handler ?: return
        // A null token removes every pending post of this handler.
        h.removeCallbacksAndMessages(null)
        handler = null
        // Flash-end runs only for a flash that began and has not ended, so it runs at most once.
        if (flashing) {
            flashing = false
            onFlashEnd?.handle(this)
        }
        onFinish?.handle(this)
    }

    fun isFlashing(): Boolean = flashing

    fun getIntensity(): Float = if (flashing) strength else 0f

    fun getUin(): String = uin

    /**
     * -1: no fixed lightning image; the box picks the next one in turn.
     */
    fun getTextureIndex(): Int = -1

    /**
     * Added to the lightning image's scale: longer bolts (pixel length 1..5) are drawn larger,
     * -0.1..0.1.
     */
    fun getScaleOffset(): Float = (pixelLength - 3f) * 0.05f

    override fun toString(): String = uin

    private companion object {
        var nextUin = 1
    }
}
