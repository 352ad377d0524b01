/*
 * Base class for shader-drawn cloud sheets. Subclasses rebuild their geometry in updateLayout,
 * which runs as the task of a worker thread that restartThread kicks off. A ready flag records
 * whether colours derived from the cover gradient are current: stop and setCoverGradient clear it,
 * and the subclass refreshes them on its next layout pass. The colour setters without an alpha
 * forward to the abstract alpha variants with alpha 1.
 */
package cloud

import color.ArgbColor
import gradient.GradientStop
import kotlin.math.min
import rs.core.thread.WorkerThread
import rs.lib.mp.pixi.ShaderObject

abstract class AbstractCloudSheet : ShaderObject() {

    /**
     * Must be assigned through setCoverGradient before any layout pass reads it; being lateinit,
     * an earlier read throws.
     */
    protected lateinit var _coverGradient: ArrayList<GradientStop>

    var isPlay = false

    private var ready = true

    private val thread: WorkerThread

    init {
        // The thread is given updateLayout as its task, so restartThread is how subclasses request
        // a new layout.
        thread = WorkerThread(::updateLayout, "DoubleBitmapCloudSheet")
    }

    protected fun restartThread() {
        thread.restart()
    }

    fun stop() {
        // Clearing ready before the restart makes the next layout pass rewrite the colours as
        // well.
        ready = false
        restartThread()
    }

    protected fun isReady(): Boolean = ready
    protected fun setReady(v: Boolean) {
        ready = v
    }

    override fun doDispose() {
        // The thread is cancelled and disposed before the base disposal runs.
        thread.cancel()
        thread.dispose()
        super.doDispose()
    }

    abstract fun setSize(width: Int, height: Int)

    fun setBackgroundColor(color: Int) {
        setBackgroundColorAlpha(color, 1f)
    }

    abstract fun setBackgroundColorAlpha(color: Int, alpha: Float)

    fun createCoverGradient(): ArrayList<GradientStop> {
        val transparent = ArgbColor(0xFFFFFF, 0f)
        val opaque = ArgbColor(0xFFFFFF, 1f)

        val result = ArrayList<GradientStop>()
        // Transparent white at position 128 and opaque white at 255, so the cover fades in between
        // those two positions.
        result.add(GradientStop(transparent.argb, 128f, transparent.alpha))
        result.add(GradientStop(opaque.argb, 255f, min(1f, opaque.alpha)))
        return result
    }

    fun setCoverGradient(gradient: ArrayList<GradientStop>) {
        _coverGradient = gradient
        // Only marks the colours stale, with no thread restart; the new gradient is picked up by
        // the next updateLayout call.
        ready = false
    }

    fun getCoverGradient(): ArrayList<GradientStop> = _coverGradient

    protected abstract fun updateLayout()

    abstract fun setDataColorAlpha(color: Int, alpha: Float)

    fun setDataColor(color: Int) {
        setDataColorAlpha(color, 1f)
    }

    abstract fun setLayerSpeed(layer: Int, speedX: Float, speedY: Float)

}
