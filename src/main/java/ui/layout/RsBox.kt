/*
 * Base for layout boxes that keep their own size and lay themselves out in batches. Two derived
 * flags pass down the RsBox tree: rendered holds while the box is visible, attached, on stage and
 * its RsBox parent is rendered; active needs rendered, the play flag and an active RsBox parent.
 * invalidate marks the box stale and queues it with the stage's boxManager, which later calls
 * validate. applyLayout then calls onValidate and fires onValidated when rendered, and refreshes
 * the clip rectangle when clipping is on. Size starts as NaN, and no layout runs until one is set.
 */
package ui.layout

import report.ErrorReporter
import rs.lib.mp.pixi.FloatMath.isEqual
import rs.core.event.Signal
import rs.core.event.SimpleSignal
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sizeable
import debug.DebugFlags
import util.PropertyWrapper

/**
 * Base class for layouting controls
 */
open class RsBox : DisplayObjectContainer(), Sizeable {

    @JvmField
    var sizeChanged = Signal<Any?>()
    @JvmField
    var playChanged = SimpleSignal()
    private var active = false
    private val validatedEvent by lazy { createValidatedEvent() }
    private var rendered = false
    private var upToDate = true
    protected var sizeDirty = false
    protected var autoInvalidate = true

    private var clipping = false
    private val boxClipRect by lazy { createClipRect() }

    private var boxWidth = Float.NaN
    private var boxHeight = Float.NaN


    private fun refreshChildActive() {
        for (i in 0 until children.size) {
            val c = getChildAt(i)
            val sc = c as? RsBox
            if (sc != null) {
                if (sc.isDisposed) return
                sc.updateActiveState()
            }
        }
    }


    private fun refreshChildVisible() {
        for (i in 0 until children.size) {
            val c = getChildAt(i)
            val sc = c as? RsBox
            if (sc != null) {
                if (sc.isDisposed) return
                sc.updateVisibleState()
            }
        }
    }




    /**
     * Derived from this box's rendered and play flags and the parent's active flag; only a change
     * is pushed on to children, so unchanged subtrees are not revisited.
     */
    private fun updateActiveState() {
        var f = isRendered && playing
        val pb = this.parent as? RsBox
        if (pb != null) f = f && pb.active
        if (active == f) return
        setActiveState(f)
        refreshChildActive()
    }

    /**
     * Rendered must settle before active, because active is derived from it; a change is pushed to
     * RsBox children before this box's own active flag is recomputed.
     */
    private fun updateVisibleState() {
        var f = isVisible && this.parent != null && isOnStage
        val pb = this.parent as? RsBox
        if (pb != null) f = f && pb.isRendered
        if (isRendered == f) return
        setRendered(f)
        refreshChildVisible()
        updateActiveState()
    }

    /**
     * Exposes width through PropertyWrapper; setting it keeps the current height.
     */
    private val widthProp: PropertyWrapper<Float> = object : PropertyWrapper<Float> {
        override fun set(value: Float) {
            setWidth(value)
        }

        override fun get(): Float {
            return this@RsBox.getWidth()
        }

    }

    private val heightProp: PropertyWrapper<Float> = object : PropertyWrapper<Float> {
        override fun set(value: Float) {
            setHeight(value)
        }

        override fun get(): Float {
            return getHeight()
        }
    }




    private var playing = true




    private fun createClipRect(): Rectangle {
        return Rectangle()
    }

    private fun getOwnClipRect() : Rectangle {
        return boxClipRect
    }




    private fun createValidatedEvent(): Signal<Any?> {
        return Signal<Any?>()
    }


    protected open fun onRenderedChanged(value: Boolean) {
    }

    protected fun setActiveState(f: Boolean) {
        if (this.active == f) return
        active = f
        onActiveChanged(f)
    }
    
    protected open fun setRendered(value: Boolean) {
        if (rendered == value) return
        rendered = value
        onRenderedChanged(value)
        // A box that becomes rendered queues itself again when autoInvalidate is on, so layout
        // skipped while it was hidden catches up.
        if (value && autoInvalidate) {
            invalidate()
        }
    }

    protected open fun onActiveChanged(value: Boolean) {
        
    }

    fun validate() {
        if (!isOnStage) return
        threadController.assertThread()
        // upToDate is set before layout, so an invalidate made from inside onValidate marks the
        // box stale again. While width is still NaN the box is marked current without any layout;
        // a later setSize on a rendered box invalidates it again.
        if (!upToDate && !isDisposed) {
            upToDate = true
            if (boxWidth.isNaN()) return
            applyLayout()
        }
    }

    protected open fun applyLayout() {
        if (isRendered) {
            onValidate()
            sizeDirty = false
            validatedEvent.dispatch(null)
        }
        // Runs even when the box is not rendered; the single lazily created rectangle is reused
        // and set to cover the box from its origin.
        if (clipping) {
            val clip = getOwnClipRect()

            clip.setBounds(0f, 0f, width, height)
            clipRect = clip
        }
    }

    override fun setSize(width: Float, height: Float) {
        // Unchanged sizes return early, with no invalidation and no sizeChanged dispatch.
        if (isEqual(boxWidth, width) && isEqual(boxHeight, height)) return

        if (DebugFlags.isDebug && height < 0) {
            ErrorReporter.reportError(IllegalStateException("height is less than zero"))
        }
        sizeDirty = true
        boxWidth = width
        boxHeight = height
        // Interactive boxes without a hit area get one matching the size; an existing one is
        // resized in place.
        if (isInteractive && hitRect == null) {
            hitRect = Rectangle(0f, 0f, width, height)
        }
        val hitRect = hitRect
        hitRect?.width = width
        hitRect?.height = height
        // Unrendered boxes are not queued here; setRendered invalidates them once they become
        // rendered, when autoInvalidate is on.
        if (isRendered) {
            invalidate()
        }
        sizeChanged.dispatch(null)
    }

    override fun doDispose() {
        setRendered(false)
    }

    override fun doStageAdded() {
        updateVisibleState()
        updateActiveState()
    }

    override fun doStageRemoved() {
        updateVisibleState()
        updateActiveState()
    }

    protected open fun onValidate() {

    }

    val widthProperty: PropertyWrapper<Float>
        get() = widthProp

    val heightProperty: PropertyWrapper<Float>
        get() = heightProp

    val onValidated: Signal<Any?>
        get() = validatedEvent

    /**
     * Staleness is recorded even off stage, but queuing waits for a call made while the box is on
     * stage.
     */
    fun invalidate() {
        upToDate = false
        if (!isOnStage) return
        requireStage().boxManager.scheduleValidation(this)
    }

    override fun getHeight(): Float {
        return boxHeight
    }

    override fun getWidth(): Float {
        return boxWidth
    }

    protected fun isActive(): Boolean {
        return active
    }

    open val isRendered: Boolean
        get() = rendered

    val isPlay: Boolean
        get() = playing

    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        // NaN sizes are logged and ignored entirely, position included. x and y are set before
        // setSize, so sizeChanged listeners see the new position.
        if (width.isNaN()) {
            severe("width is NaN, skipped")
            return
        }
        if (height.isNaN()) {
            severe("height is NaN, skipped")
            return
        }
        if (isEqual(this.x, x) && isEqual(this.y, y) && isEqual(boxWidth, width) && isEqual(boxHeight, height)) return
        this.x = x
        this.y = y
        setSize(width, height)
    }

    fun setBoundsRect(bounds: Rectangle) {
        setBounds(bounds.x, bounds.y, bounds.width, bounds.height)
    }

    /**
     * Invalidates so applyLayout installs the clip rectangle on the next validation.
     */
    fun setClipping(h: Boolean) {
        if (clipping == h) return
        clipping = h
        invalidate()
    }

    override fun setHeight(h: Float) {
        setSize(boxWidth, h)
    }

    fun setPlay(n: Boolean) {
        if (playing == n) return
        playing = n
        // Listeners hear about the flag before active states are recomputed.
        playChanged.dispatch()
        updateActiveState()
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (super.isVisible == value) return
            super.isVisible = value
            updateVisibleState()
        }

    override fun setWidth(w: Float) {
        setSize(w, boxHeight)
    }

    fun validateNow() {
        validate()
    }
}
