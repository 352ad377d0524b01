/*
 * Plays a train's engine loop and horn. The engine channel is created lazily from the subclass's
 * sound name and volume. Each tick then sets its pan from the train's screen position and its
 * volume from speed and from how far the train has entered or left the view. On start there is a
 * one-in-five chance of a single horn when the train crosses mid-view, and playReaction also
 * sounds the horn.
 */
package app.train

import app.geometry.LandscapeView
import math.MathUtil
import rs.lib.mp.pixi.FloatMath
import app.sound.SoundChannel
import app.sound.SoundChannelFactory
import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObject

abstract class TrainSoundView(train: Train, landscapeView: LandscapeView, dob: DisplayObject) : TrainView(train, landscapeView, dob) {
    private var stopX = Float.NaN
    private val soundChannelLazy: Lazy<SoundChannel> = lazy { createSoundChannel(landscapeView, this) }

    // train speed mapped to 0..1
    private val speedFactor: Float
        get() {
            // Full volume is reached at vx = 0.2 × vectorScale, so vectorScale 1 and vx 0.1 give
            // 0.5.
            val maxSpeed = landscapeView.vectorScale * 0.2F
            val v = train.vx
            return MathUtil.map(v, 0.0f, maxSpeed, 0.0f, 1.0f).toFloat()
        }

    protected abstract fun engineSoundName(): String

    protected abstract fun hornSoundName(): String

    protected abstract fun hornSoundVolume(): Float

    protected abstract fun engineSoundVolume(): Float

    private val soundChannel: SoundChannel
        get() = this.soundChannelLazy.value

    private fun playHorn() {
        train.playSound(hornSoundName(), hornSoundVolume())
    }

    private fun updateSoundPan(): Float {
        // A screen x at the visible left edge gives −1, at the right edge 1 and at mid-view 0; the
        // result is clamped to that range.
        val panValue = ((train.screenX - landscapeView.visibleLeft) / landscapeView.visibleWidth * 2 - 1)

        val pan = FloatMath.min(1.0f, FloatMath.max(-1.0f, panValue))
        soundChannel.setPan(pan)

        val volume = engineSoundVolume() * speedFactor
        val x = train.x - landscapeView.visibleLeft
        // fades in while the train enters the view and out while it leaves
        val leftEdge = 0 - train.length
        // As x runs from −length to 0 the first map raises volume from 0; as it runs from
        // viewWidth to viewWidth + length the second map lowers from that value to 0. E.g. x =
        // −length/2 gives half the speed-scaled volume.
        val enterVolume = MathUtil.map(x, leftEdge, 0.0f, 0.0f, volume).toFloat()
        val rightEdge = landscapeView.visibleWidth + train.length
        val viewWidth = landscapeView.visibleWidth
        soundChannel.setVolume(MathUtil.map(x, viewWidth, rightEdge, enterVolume, 0f).toFloat())

        return x
    }

    override fun doDispose() {
        super.doDispose()

        soundChannel.dispose()
    }

    override fun onStart() {
        super.onStart()
        if (Random.nextFloat() < 0.2) {
            this.stopX = landscapeView.visibleWidth / 2.0f
        }
    }

    override fun playReaction() {
        playHorn()
    }

    override var isPlay: Boolean
        get() = super.isPlay
        set(value) {
        // Pan and volume are set before unpausing, so the channel resumes at levels that match the
        // current position.
        super.isPlay = value
        if (value) {
            updateSoundPan()
        }
        val channel = soundChannel
        channel.setPaused(!value)
        if (value) channel.play()
    }

    override fun tick(timeSpan: Long) {
        val x = updateSoundPan()

        if (!stopX.isNaN()) {
            val offsetX = x - stopX
            val directionSign = train.directionSign
            // Fires once x has passed stopX in the travel direction: for sign 1 x must exceed it,
            // for −1 it must fall below it. Clearing stopX prevents repeats.
            if (offsetX * directionSign.toFloat() > 0) {
                stopX = Float.NaN
                playHorn()
            }
        }
        super.tick(timeSpan)
    }

    companion object {
        /**
         * Runs on first access to soundChannel, taking the name and starting volume from the
         * subclass's overrides.
         */
        private fun createSoundChannel(landscapeView: LandscapeView, view: TrainSoundView): SoundChannel {
            val channel = SoundChannelFactory.create(landscapeView.context.soundManager, view.engineSoundName())
            channel.setVolume(view.engineSoundVolume())
            return channel
        }
    }
}
