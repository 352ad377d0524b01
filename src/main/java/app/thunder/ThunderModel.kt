/*
 * Runs the thunderstorm cycle. On each frame, onEnterFrame compares the storm's activity and the
 * enabled flag with whether the ticker runs, and starts or stops thunder when they differ.
 * Starting fires a burst of one to three bolts and rearms the ticker with a random pause; its tick
 * fires the next burst. Bolt callbacks recompute the brightest flashing bolt's intensity, which
 * feeds flashAlpha and isThundering and requests a landscape update when it changes, and they
 * forward each stage as a signal. Stopping cancels the bolts, stops the ticker and disposes the
 * ambient sound.
 */
package app.thunder

import debug.DebugFlags
import base.Interpolation
import base.Range
import bolt.Thunderbolt
import bolt.ThunderboltEvent
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.random.Random
import math.MathUtil
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.log
import rs.core.severe
import sound.Sound
import sound.SoundFactory
import utils.StringUtil
import timer.Timer

/**
 * Schedules thunderbolts while thunder is active and tracks the brightest flash.
 */
class ThunderModel(private val landscapeContext: Actor) {
	/**
	 * The delay ranges feed timer delays after being scaled by DebugFlags.timeScale and floored;
	 * the count and strength ranges are unitless.
	 */
	private val pauseRange = Range(5000f, 15000f)
	private val boltCountRange = Range(1f, 3f)
	private val boltDelayRange = Range(200f, 700f)
	private val ignitionDelayRange = Range(100f, 300f)
	private val strengthRange = Range(0.4f, 1f)
	private var isDisposed = false

	private var intensity = 0f
	@JvmField
	var onThunderStart = Signal<ThunderboltEvent>()
	@JvmField
	var onFlashStart = Signal<ThunderboltEvent>()
	@JvmField
	var onFlashEnd = Signal<ThunderboltEvent>()
	@JvmField
	var onFinish = Signal<ThunderboltEvent>()

	private val ticker: Timer
	private var ambientSound: Sound? = null

	private var boltPool: Array<BoltSlot>? = null

	private var boltIndex = 0
	var bolts = ArrayList<Thunderbolt>()
		private set
	/**
	 * Starts true, but updateState also needs an active thunderstorm before the ticker runs.
	 */
	private var enabled = true

	private val tickListener: EventListener<Timer> = object: EventListener<Timer> {
		override fun onEvent(value: Timer) {
			log("onTick()")
			this@ThunderModel.startThunder()
		}
	}

	init {
		ticker = Timer(1000, 0)
		ticker.onTick.add(this.tickListener)
	}


	private val boltFlashStartListener = object: Thunderbolt.Listener {
		override fun handle(bolt: Thunderbolt) {
			this@ThunderModel.updateIntensity()
			val e = ThunderboltEvent("boltFlashStart", bolt)
			onFlashStart.dispatch(e)
		}
	}


	private val boltFlashEndListener = object: Thunderbolt.Listener {
		override fun handle(bolt: Thunderbolt) {
			this@ThunderModel.updateIntensity()
			val e = ThunderboltEvent("boltFlashEnd", bolt)
			onFlashEnd.dispatch(e)
		}
	}

	private val boltFinishListener = object: Thunderbolt.Listener {

		override fun handle(bolt: Thunderbolt) {
			// The finish callback can only remove a bolt that is still listed. After stopThunder
			// has replaced the list, a late finish logs an error and dispatches nothing.
			val index = this@ThunderModel.bolts.indexOf(bolt)
			if (index == -1) {
				severe("ThunderModel.onThunderboltFinish(), bolt not found, ${"bolt.uin=${bolt.getUin()}"}")
				return
			}
			this@ThunderModel.bolts.removeAt(index)
			this@ThunderModel.updateIntensity()
			val e = ThunderboltEvent("boltFinish", bolt)
			onFinish.dispatch(e)
		}
	}

	/**
	 * Bolts that are not flashing count as 0, so with no flashing bolt the result is 0.
	 */
	private fun computeIntensity(): Float {
		var ret = 0f
		for (b in this.bolts) {
			if (!b.isFlashing()) continue
			if (b.getIntensity() > ret) ret = b.getIntensity()
		}
		return ret
	}




	private fun igniteThunder(delay: Long) {
		log("Ignite thunder, delay = $delay")
		this.ticker.setDelay(delay)
		this.ticker.start()
	}











	private fun randomIgnitionDelay(): Long {
		return floor(MathUtil.randomFromRange(this.ignitionDelayRange) * DebugFlags.timeScale).toLong()
	}

	private fun randomBoltDelayFraction(): Float {
		val r = Random.Default
        // About 40 percent of bolts get a fraction drawn from 0 up to 0.5; the rest get 0.
        return if (r.nextFloat() < 0.4f) r.nextFloat() / 2f else 0f
	}

	private fun jitterPanning(value: Float): Float {
		// Shifts the shared pan by up to 0.4 either way and clamps it to -1..1: 0.8 shifted by 0.3
		// gives 1.
		return kotlin.math.min(1.0F, max(-1.0F, value + MathUtil.randomFloat(-0.4f, 0.4f)))
	}

	private fun randomStrength() = MathUtil.randomFromRange(this.strengthRange)

	private fun randomPan() = MathUtil.randomFloat(-1f, 1f)

	/**
	 * Longer bolts flash longer but play quieter: a pixel length of 1 maps to 50 and to volume 1,
	 * and a length of 5 maps to 200 and to volume 0.1.
	 */
	private fun boltFlashDuration(pixelLength: Float) = Interpolation.map(pixelLength, 1f, 5f, 50f, 200f).toLong()

	private fun boltVolume(pixelLength: Float) = Interpolation.map(pixelLength, 1f, 5f, 1f, 0.1f)

	private fun startThunder() {
		log("startThunder()")
		if (DebugFlags.isTesting && !DebugFlags.allowThunderInTests) return
		val ambientSound = this.ambientSound
		ambientSound?.setPaused(false)
		val boltPool = this.boltPool
		if (boltPool != null) {
			val bs = boltPool[this.boltIndex]
			this.boltIndex++
			if (this.boltIndex > boltPool.size-1) this.boltIndex = 0
			throw NullPointerException()
		}

		// A draw from 1 to 3, rounded, gives 1, 2 or 3 bolts, all placed around one pan.
		val nBolts = MathUtil.randomFromRange(boltCountRange).roundToInt()
		log("nBolts=$nBolts")
		val pan = this.randomPan()
		for (i in 0..<nBolts) {
			val baseDelay = floor(MathUtil.randomFromRange(this.boltDelayRange) * DebugFlags.timeScale).toLong()
			val strength = this.randomStrength()
			val delay = this.randomIgnitionDelay()
			val pixelLength = MathUtil.randomFloat(1f, 5f)
			val flashDuration = this.boltFlashDuration(pixelLength)
			val volume = this.boltVolume(pixelLength)
			val bolt = Thunderbolt(strength, baseDelay, delay, flashDuration)
			bolt.setPixelLength(pixelLength)
			bolt.pan = this.jitterPanning(pan)
			val sound = this.ambientSound
			// Only the first bolt of a burst carries the ambient sound, and it uses the pan
			// without jitter.
			if (sound != null && i == 0) {
				bolt.setSound(sound)
				bolt.setSoundName("core/thunder-${StringUtil.formatNumber(MathUtil.randomInt(1, 5))}")
				bolt.setSoundVolume(volume)
				bolt.setSoundPan(pan)
			}
			bolt.setDelayFraction(this.randomBoltDelayFraction())
			bolt.setOnFlashStart(this.boltFlashStartListener);
            bolt.setOnFlashEnd(this.boltFlashEndListener);
            bolt.setOnFinish(this.boltFinishListener);
			this.bolts.add(bolt);
			val e = ThunderboltEvent("boltStart", bolt)
			this.onThunderStart.dispatch(e)
			bolt.start()
		}
		// Rearming the ticker at the end both keeps updateState's running check true and schedules
		// the next burst.
		this.igniteThunder(floor(MathUtil.randomFromRange(this.pauseRange) * DebugFlags.timeScale).toLong())
	}

	private fun stopThunder() {
		log("stopThunder()")
		// Cancelling walks a copy, so the loop is unaffected if a bolt's finish callback removes
		// it from the live list.
		val bolts = ArrayList<Thunderbolt>(this.bolts)
		for (bolt in bolts) bolt.cancel()
		this.bolts = ArrayList()
		this.ticker.stop()
		this.ambientSound?.setPaused(true)
		this.ambientSound?.dispose()
		this.ambientSound = null
		this.updateIntensity()
	}

	private fun updateIntensity() {
		val intensity = this.computeIntensity()
		if (this.intensity == intensity) return
		this.intensity = intensity;
		this.landscapeContext.requestUpdate();
	}

	private fun updateState() {
        val status = this.landscapeContext.model.weatherModel.skyWeather.thunderstorm.isActive()
        val enabled = this.enabled && status
		// The ticker's running state stands for whether thunder is on, so the branch below runs
		// only on a change.
		if (this.ticker.isRunning == enabled) return
		if (enabled) {
			val sound = this.landscapeContext.soundManager
			// The sound is reused if it already exists; stopThunder nulls it, so a later start
			// creates a new one.
			if (this.ambientSound == null) this.ambientSound = SoundFactory.create(sound)
			this.startThunder()
		} else {
			this.stopThunder()
		}
	}

	fun onEnterFrame(e: Event) {
		// After dispose, frames no longer reach updateState, so thunder cannot restart.
		if (this.isDisposed) return
		this.updateState()
	}

	fun dispose() {
		this.isDisposed = true
		this.stopThunder()
		this.ticker.onTick.remove(this.tickListener);
		val ambientSound = this.ambientSound
		ambientSound?.dispose()
		this.ambientSound = null
	}

	val flashAlpha: Float
		get() {
			// Half the intensity, plus 0.2 above 0.8: an intensity of 0.9 gives 0.65, and 0.6
			// gives 0.3.
			val intensity = this.intensity
			var alpha = intensity * 0.5f
			if (intensity > 0.8f) {
				alpha += 0.2f
				if (alpha > 1f) alpha = 1f
			}
			return alpha
		}

	val isThundering: Boolean get() = this.intensity > 0f

	/**
	 * Applies at once through updateState rather than waiting for the next frame.
	 */
	fun setEnabled(value: Boolean) {
		if (this.enabled == value) return
		this.enabled = value
		updateState()
	}

	companion object

	abstract class BoltSlot
}
