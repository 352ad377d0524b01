/*
 * The base node of a 2D scene tree, holding local placement (position, pivot, scale, rotation),
 * alpha, visibility, enabled state, clipping and color tint. Setters skip changes that are equal
 * or under EPS and otherwise only raise invalid flags. The world transform, alpha, visibility and
 * clip rect are rebuilt lazily when their getters are read, each pulling from the parent's world
 * value up the chain. Tints are written into one color transform array that is created on first
 * use, and each change is then passed to the updateColorTransform hook. Stage attach and detach,
 * parenting and motion each run a protected hook and a lazily created signal, and all coordinate
 * conversions read the world matrix as the affine rows [a b c] and [d e f].
 */
package rs.lib.mp.pixi

import ka.Color
import naming.NameHasher
import color.ColorTransforms
import rs.core.event.Signal
import rs.core.event.SimpleSignal
import rs.core.severe
import rs.core.thread.ThreadController
import y7.Clock
import util.PropertyWrapper
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

abstract class DisplayObject {
    companion object {
        const val COORDINATE_SPACE_LOCAL = 0
        const val COORDINATE_SPACE_PARENT = 1
        /**
         * Tolerance for the float setters below: a new value within 1e-8 of the current one is
         * ignored, so setting x from 0 to 5e-9 changes nothing and invalidates nothing.
         */
        const val EPS = 1e-8f
    }

    /**
     * Signals are allocated only by their getters; dispatch sites use ?., so objects nobody
     * listens to never allocate them.
     */
    private var _onMotion: Signal<Any?>? = null
    private var _onAdded: SimpleSignal? = null
    private var _onRemoved: SimpleSignal? = null
    private var _onAddedToStage: SimpleSignal? = null
    private var _onRemovedFromStage: SimpleSignal? = null

    open var distanceMeters: Float = Float.NaN
    open var pseudoZ: Float = Float.NaN
    /**
     * With COORDINATE_SPACE_PARENT, updateWorldTransform composes with the grandparent's world
     * transform instead of the parent's, which skips the parent's own placement.
     */
    var coordinateSpace: Int = COORDINATE_SPACE_LOCAL

    /**
     * Display objects within this object will be cropped to this rectangle
     */
    var clipRect: Rectangle? = null
        set(value) {
            // A changed clip rect affects only this object's cached world clip rect; in this class
            // nothing else is invalidated.
            if (field == value) return
            field = value
            invalidateWorldClipRect()
        }

    @JvmField
    var parent: DisplayObjectContainer? = null
    var stage: MpStage? = null
    var isInteractive: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            doSetInteractive(value)
        }

    protected open fun doSetInteractive(enabled: Boolean) {}

    var isHit: Boolean = false

    /**
     * Captured once at construction, so creating an object on a thread where Clock reports no
     * controller throws; stageRoot and frameUpdate later check that calls come from this thread.
     */
    val threadController: ThreadController = Clock.currentThreadController() ?: throw IllegalStateException("Required value was null.")

    @JvmField
    protected var _colorTransform: FloatArray? = null

    @JvmField
    protected var isColorTransformInvalid = false

    /**
     * Written only by subclasses; this class never fills it.
     */
    open var compositeColorTransform: FloatArray? = null
        protected set

    /**
     * Reads give the owned array itself, while writes go through setColorTransform and are never
     * kept by reference.
     */
    var colorTransform: FloatArray?
        get() = _colorTransform
        @JvmName("assignColorTransform") set(value) = setColorTransform(value)

    private fun markTransformDirty() {
        invalidateWorldTransform(false)
    }

    var toIgnoreParentWorldTransform: Boolean = false
    /**
     * Six values in the same order as the local matrix built in updateWorldTransform (a, b, tx, c,
     * d, ty), replacing rotation, scale, pivot and position entirely; after changing the array in
     * place, call customTransformUpdated, because only assignment triggers the setter.
     */
    var customTransform: FloatArray? = null
        set(value) {
            field = value
            customTransformUpdated()
        }

    fun customTransformUpdated() {
        markTransformDirty()
    }

    var name: String? = null
        set(value) {
            field = value
            // Keeps nameHash in step with name; a null name gives the same hash as a freshly
            // constructed object.
            nameHash = if (value == null) {
                NameHasher(0)
            } else {
                NameHasher.hash(value)
            }
        }

    var nameHash: NameHasher = NameHasher(0)
        private set

    private var _onWorldTransformChange: SimpleSignal? = null

    fun getOnWorldTransformChange(): SimpleSignal = _onWorldTransformChange ?: SimpleSignal().also { _onWorldTransformChange = it }

    open var color: Int = 0
        set(value) {
            if (field == value) return
            field = value
            // Shares the array with multColor, setColorLight and setColorTransform, so whichever
            // wrote last wins; the equality guard compares only with this property's last value,
            // and since the field starts at 0, assigning 0 to a fresh object creates no transform
            // at all.
            val ct = requestColorTransform()
            val channels = Color(value)
            // Zeroes slots 0–2 and writes the color's channels into 4–6, the mirror image of
            // multColor's layout.
            ct[0] = 0f
            ct[1] = 0f
            ct[2] = 0f
            ct[3] = 1f
            ct[4] = channels.rgb[0]
            ct[5] = channels.rgb[1]
            ct[6] = channels.rgb[2]
            ct[7] = 0f
            updateColorTransform()
        }

    open var x: Float = 0f
        set(value) {
            // Compares through the open getter rather than the field, so a subclass override of x
            // decides what counts as unchanged.
            if (abs(value - this.x) < EPS) return
            field = value
            markTransformDirty()
        }

    open var y: Float = 0f
        set(value) {
            if (abs(value - this.y) < EPS) return
            field = value
            markTransformDirty()
        }

    var pivotX: Float = 0f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            markTransformDirty()
        }

    var pivotY: Float = 0f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            markTransformDirty()
        }

    /**
     * rad angle
     */
    var rotation: Float = 0f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            markTransformDirty()
        }

    open var alpha: Float = 1f
        set(value) {
            // If severe returns, the EPS comparison below is false for NaN, so NaN is then stored
            // and propagates into worldAlpha.
            if (value.isNaN()) severe("NaN alpha")
            if (abs(value - field) < EPS) return
            field = value
            invalidateWorldAlpha()
        }

    open var multColor: Int = 0xFFFFFF
        set(value) {
            if (field == value) return
            field = value
            val ct = requestColorTransform()
            val channels = Color(value)
            // Writes the channels into slots 0–2 and zeroes 4–7; the initial 0xFFFFFF means
            // assigning that value to a fresh object creates no transform.
            ct[0] = channels.rgb[0]
            ct[1] = channels.rgb[1]
            ct[2] = channels.rgb[2]
            ct[3] = 1f
            ct[4] = 0f
            ct[5] = 0f
            ct[6] = 0f
            ct[7] = 0f
            updateColorTransform()
        }

    open var isEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            // Recomputed eagerly from the parent's stored isWorldEnabled, unlike the lazy world
            // values.
            updateWorldEnabled()
        }

    open var isWorldEnabled: Boolean = true

    open var scaleX: Float = 1f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            markTransformDirty()
        }

    open var scaleY: Float = 1f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            markTransformDirty()
        }

    open var isVisible: Boolean = true
        set(value) {
            // Marks only this object's world visibility stale; this class does not reach children.
            if (isVisible == value) return
            field = value
            invalidateWorldVisible()
        }

    protected var isWorldVisibleInvalid = true

    /**
     * transformed world visibility
     */
    var isWorldVisible = true
        get() {
            // The getter recomputes on demand; updateWorldVisible then reads the parent's getter,
            // so one read can walk up to the root.
            if (isWorldVisibleInvalid) updateWorldVisible()
            return field
        }

    private val _worldClipRect = Rectangle(0f, 0f, 0f, 0f)

    @JvmField
    protected var isWorldClipRectInvalid = true

    val worldClipRect: Rectangle
        get() {
            // Returns the shared cached instance, not a copy; a 0 x 0 result means no clipping
            // applies.
            if (isWorldClipRectInvalid) updateWorldClipRect()
            return _worldClipRect
        }

    /**
     * transform matrix according to the parent's transform matrix
     */
    @JvmField
    protected val _worldTransform: FloatArray = MatrixUtils.createMatrix3()

    @JvmField
    protected var isWorldTransformInvalid = true

    val worldTransform: FloatArray
        get() {
            // Returns the cached array itself; callers reading it must not keep it across later
            // changes, since it is overwritten in place.
            if (isWorldTransformInvalid) updateWorldTransform()
            return _worldTransform
        }

    private var _worldAlpha = 1f

    @JvmField
    protected var isWorldAlphaInvalid = true

    @JvmField
    protected var isRenderable = false

    @JvmField
    protected var isFrameUpdateEnabled = false

    @JvmField
    var buttonMode = false
    var hitRect: Rectangle? = null
        set(value) {
            field = value
            doAfterHitRectChange()
        }

    protected open fun doAfterHitRectChange() {
    }

    @JvmField
    var mask: DisplayObject? = null

    open var stageRoot: MpStage? = null
        set(value) {
            // Setting it from a thread other than the constructing one is caught by checkThread
            // before anything changes.
            threadController.checkThread()
            if (stageRoot == value) return
            if (value != null) {
                field = value
                stage = value
                // The flag is true only while doStageAdded and the added-to-stage listeners run,
                // so code reached from them can tell a stage attach apart from other calls.
                isAddingToStage = true
                doStageAdded()
                _onAddedToStage?.dispatch()
                isAddingToStage = false
            } else {
                // On removal, listeners run before the hook and before stage is cleared, so both
                // still see the old stage; on attach the order is reversed.
                _onRemovedFromStage?.dispatch()
                doStageRemoved()
                field = null
                stage = null
            }
        }

    protected var isAddingToStage = false

    open var isDisposed = false
        protected set

    /**
     * Reads return scaleX only; writes set both axes, each through its own EPS-guarded setter.
     */
    open var scale: Float
        get() = scaleX
        set(value) {
            scaleX = value
            scaleY = value
        }

    @JvmField
    var data: Any? = null

    /**
     * The wrappers route writes through the real setters, so the EPS checks and invalidation still
     * apply to values assigned through them.
     */
    val xWrapper: PropertyWrapper<Float> = object : PropertyWrapper<Float> {
        override fun get(): Float = x
        override fun set(value: Float) {
                x = value
            }
    }

    val yWrapper: PropertyWrapper<Float> = object : PropertyWrapper<Float> {
        override fun get(): Float = y
        override fun set(value: Float) {
                y = value
            }
    }

    val alphaWrapper: PropertyWrapper<Float> = object : PropertyWrapper<Float> {
        override fun get(): Float = alpha
        override fun set(value: Float) {
                alpha = value
            }
    }

    /**
     * The base version marks only this object's transform and clip rect stale and ignores
     * recursively; the clip rect is included because it is built from the world transform.
     */
    open fun invalidateWorldTransform(recursively: Boolean) {
        isWorldTransformInvalid = true
        isWorldClipRectInvalid = true
    }

    open fun invalidateWorldClipRect() {
        isWorldClipRectInvalid = true
    }

    open fun invalidateWorldVisible() {
        isWorldVisibleInvalid = true
    }

    open fun invalidateWorldAlpha() {
        isWorldAlphaInvalid = true
    }

    open fun invalidateColorTransform() {
        isColorTransformInvalid = true
    }

    /**
     * isDisposed is set before doDispose runs, so a dispose reached from inside doDispose takes
     * the repeat branch; either way the object ends up removed from its parent.
     */
    open fun dispose() {
        if (isDisposed) {
            severe("DisplayObject() Attempt to dispose for the second time, name=" + name)
            parent?.removeChild(this)
            return
        }
        isDisposed = true
        doDispose()
        parent?.removeChild(this)
    }

    protected open fun doStageAdded() {
    }

    val isOnStage: Boolean get() = stage != null

    protected open fun doAdded() {
    }

    protected open fun doRemoved() {
    }

    protected open fun doDispose() {
    }

    protected open fun doStageRemoved() {
    }

    protected open fun doMotion(e: RsEvent) {
    }

    /**
     * timeMs is not used here; doFrameUpdate runs only when a subclass has enabled
     * isFrameUpdateEnabled.
     */
    open fun frameUpdate(timeMs: Long) {
        threadController.checkThread()
        if (isFrameUpdateEnabled) doFrameUpdate()
    }

    protected open fun doFrameUpdate() {
    }

    open fun wantHitTest(): Boolean {
        return hitRect != null
    }

    /**
     * Checks only this object's own isVisible flag, not isWorldVisible, then maps the global point
     * into local space with the inverse affine matrix and tests it against hitRect.
     */
    open fun globalHitTest(globalX: Float, globalY: Float): Boolean {
        if (!isVisible) return false
        worldTransform.let { wt ->
            val a = wt[0]
            val b = wt[1]
            val c = wt[2]
            val d = wt[3]
            val e = wt[4]
            val f = wt[5]
            // inverse of the 2x3 world transform
            val invDet = 1f / (a * e + -d * b)

            return hitTest(
                e * invDet * globalX - b * invDet * globalY + (b * f - e * c) * invDet,
                a * invDet * globalY - d * invDet * globalX + (-f * a + c * d) * invDet
            )
        }
    }

    /**
     * hitRect is in local coordinates; without one, nothing is hit.
     */
    open fun hitTest(x: Float, y: Float): Boolean {
        return hitRect?.contains(x, y) ?: false
    }

    /**
     * Writes into res when it is given, so passing source as res converts a point in place without
     * allocating; the getter may first rebuild the world transform.
     */
    @JvmOverloads
    fun localToGlobal(source: Point, res: Point? = null): Point {
        val wt = worldTransform
        val a = wt[0]
        val b = wt[1]
        val c = wt[2]
        val d = wt[3]
        val e = wt[4]
        val f = wt[5]
        val result = res ?: Point(0f, 0f)
        val sourceCoords = source.coords
        val x = sourceCoords[0]
        val y = sourceCoords[1]
        // Example: with a world transform that is a pure shift by (50, 20), the local point (10,
        // 5) becomes (60, 25).
        result.coords[0] = a * x + b * y + c
        result.coords[1] = e * y + d * x + f
        return result
    }

    @JvmOverloads
    fun globalToLocal(source: Point, res: Point? = null): Point {
        val wt = worldTransform
        val a = wt[0]
        val b = wt[1]
        val c = wt[2]
        val d = wt[3]
        val e = wt[4]
        val f = wt[5]
        val result = res ?: Point(0f, 0f)

        val sourceCoords = source.coords
        val vx = sourceCoords[0]
        val vy = sourceCoords[1]

        // inverse of the 2x3 world transform
        val resY = (a * (vy - f) - d * (vx - c)) / (a * e - b * d)
        // Both coordinates are computed from the source before either is written, which keeps res
        // == source correct; with the shift by (50, 20), the global point (60, 25) gives (10, 5).
        val resX = (e * (vx - c) - b * (vy - f)) / (a * e - b * d)
        result.coords[1] = resY
        result.coords[0] = resX
        return result
    }

    /**
     * Each signal getter creates its signal on the first call and returns that same instance
     * afterwards.
     */
    fun getOnAdded(): SimpleSignal {
        var l = _onAdded
        if (l == null) {
            l = SimpleSignal()
            _onAdded = l
        }
        return l
    }

    fun getOnRemoved(): SimpleSignal {
        var l = _onRemoved
        if (l == null) {
            l = SimpleSignal()
            _onRemoved = l
        }
        return l
    }

    fun getOnMotion(): Signal<Any?> {
        var l = _onMotion
        if (l == null) {
            l = Signal()
            _onMotion = l
        }
        return l
    }

    fun getOnAddedToStage(): SimpleSignal {
        var l = _onAddedToStage
        if (l == null) {
            l = SimpleSignal()
            _onAddedToStage = l
        }
        return l
    }

    fun getOnRemovedFromStage(): SimpleSignal {
        var l = _onRemovedFromStage
        if (l == null) {
            l = SimpleSignal()
            _onRemovedFromStage = l
        }
        return l
    }

    /**
     * Called from outside this class after a parent change; the hook runs before the listeners.
     */
    fun afterAdded() {
        doAdded()
        _onAdded?.dispatch()
    }

    fun afterRemoved() {
        doRemoved()
        _onRemoved?.dispatch()
    }

    fun applyColorTransform() {
        updateColorTransform()
    }

    open fun updateColorTransform() {
    }

    /**
     * Creates the array through ColorTransforms.create on first use and returns the same array
     * afterwards.
     */
    fun requestColorTransform(): FloatArray {
        if (_colorTransform == null) {
            _colorTransform = ColorTransforms.create()
        }
        return _colorTransform ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Pass null to clear the color transform.
     * @param value
     */
    fun setColorTransform(value: FloatArray?) {
        // Null drops the array entirely, so a later color or multColor write starts from a freshly
        // created one.
        if (value == null) {
            _colorTransform = null
        } else {
            if (_colorTransform == null) {
                _colorTransform = ColorTransforms.create()
            }
            // The owned array is the copy target; the caller's array itself is never stored.
            ColorTransforms.copy(value, _colorTransform!!)
        }
        updateColorTransform()
    }

    fun setColorLight(light: Int) {
        val ct = requestColorTransform()
        ColorTransforms.setLight(ct, light)
        updateColorTransform()
    }

    /**
     * Runs only from the worldClipRect getter; the parent's worldClipRect is resolved first, so
     * the recursion goes up to the root.
     */
    private fun updateWorldClipRect() {
        if (!isWorldClipRectInvalid) return
        val parent = parent
        val clipRect = clipRect
        if (parent != null) {
            val parentClipRect = parent.worldClipRect
            // A parent with a zero-size rect clips nothing, and toIgnoreParentWorldTransform also
            // cuts off the parent's clipping.
            if (!parentClipRect.isZeroSize() && !toIgnoreParentWorldTransform) {
                if (clipRect == null) {
                    _worldClipRect.x = parentClipRect.x
                    _worldClipRect.y = parentClipRect.y
                    _worldClipRect.width = parentClipRect.width
                    _worldClipRect.height = parentClipRect.height
                } else {
                    // intersect own clip rect with the parent's one
                    rectLocalToGlobal(clipRect, _worldClipRect)
                    // Example: parent clip (0, 0, 100, 100) and own global rect (50, 50, 100, 100)
                    // intersect to (50, 50, 50, 50).
                    val left = Math.max(parentClipRect.x, _worldClipRect.x)
                    val top = Math.max(parentClipRect.y, _worldClipRect.y)
                    val right = Math.min(parentClipRect.x + parentClipRect.width, _worldClipRect.x + _worldClipRect.width)
                    val bottom = Math.min(parentClipRect.y + parentClipRect.height, _worldClipRect.y + _worldClipRect.height)
                    _worldClipRect.x = left
                    _worldClipRect.y = top
                    _worldClipRect.width = right - left
                    _worldClipRect.height = bottom - top
                }
            } else {
                // Without active parent clipping, the result is only this object's own rect in
                // global space, or the no-clipping 0 x 0 rect.
                if (clipRect != null) {
                    rectLocalToGlobal(clipRect, _worldClipRect)
                } else {
                    // A 0 x 0 rect means "no clipping" to children, as checked above.
                    _worldClipRect.x = 0f
                    _worldClipRect.y = 0f
                    _worldClipRect.width = 0f
                    _worldClipRect.height = 0f
                }
            }
        } else if (clipRect != null) {
            // A parentless object can still clip, using its own rect mapped through its world
            // transform.
            rectLocalToGlobal(clipRect, _worldClipRect)
        } else {
            _worldClipRect.setBounds(0f, 0f, 0f, 0f)
        }
        isWorldClipRectInvalid = false
    }

    private fun updateWorldVisible() {
        if (!isWorldVisibleInvalid) return
        val parent = parent
        if (parent != null) {
            isWorldVisible = isVisible && parent.isWorldVisible
        } else {
            isWorldVisible = isVisible
        }
        isWorldVisibleInvalid = false
    }

    /**
     * The parent's isWorldEnabled is read as stored, so the result is only as current as the
     * parent's last update.
     */
    open fun updateWorldEnabled() {
        val parent = parent
        if (parent != null) {
            isWorldEnabled = isEnabled && parent.isWorldEnabled
        } else {
            isWorldEnabled = isEnabled
        }
    }

    /**
     * The product of the alphas up the chain; for example, alpha 0.5 under a parent whose
     * worldAlpha is 0.8 gives 0.4.
     */
    val worldAlpha: Float
        get() {
            if (isWorldAlphaInvalid) updateWorldAlpha()
            return _worldAlpha
        }

    protected fun updateWorldAlpha() {
        if (!isWorldAlphaInvalid) return
        val parent = parent
        if (parent != null) {
            _worldAlpha = alpha * parent.worldAlpha
        } else {
            _worldAlpha = alpha
        }
        isWorldAlphaInvalid = false
    }

    /**
     * Updates the object transform for rendering.
     */
    protected open fun updateWorldTransform() {
        // The result is parentWorld × local, with the local matrix built from either
        // customTransform or the rotation, scale, pivot and position fields.
        var parent = parent
        if (parent == null) {
            val transform = _worldTransform
            transform[0] = 1f
            transform[1] = 0f
            transform[2] = 0f
            transform[3] = 0f
            transform[4] = 1f
            transform[5] = 0f
            transform[6] = 0f
            transform[7] = 0f
            transform[8] = 1f
            // Returns with the invalid flag still set and without dispatching, so reads on a
            // parentless object repeat this identity reset each time.
            return
        }
        if (coordinateSpace != COORDINATE_SPACE_LOCAL) {
            parent = parent?.parent
        }
        // In parent coordinate space, a parent that has no parent of its own makes this throw.
        val pwt = (parent ?: throw IllegalStateException("Required value was null.")).worldTransform
        var pa = pwt[0]
        var pb = pwt[1]
        var ptx = pwt[2]
        var pc = pwt[3]
        var pd = pwt[4]
        var pty = pwt[5]
        val a: Float
        val b: Float
        val tx: Float
        val c: Float
        val d: Float
        val ty: Float
        // The parent's matrix is still read above, but replaced here by identity, so the local
        // placement becomes the world placement.
        if (toIgnoreParentWorldTransform) {
            pty = 0f
            pa = 1f
            pb = 0f
            ptx = 0f
            pc = 0f
            pd = 1f
        }
        val customTransform = customTransform
        if (customTransform != null) {
            a = customTransform[0]
            b = customTransform[1]
            tx = customTransform[2]
            c = customTransform[3]
            d = customTransform[4]
            ty = customTransform[5]
        } else {
            val r = rotation
            val sin: Float
            val cos: Float
            if (r == 0f) {
                sin = 0f
                cos = 1f
            } else {
                sin = sin(r)
                cos = cos(r)
            }
            // Pivot handling: tx and ty are chosen so that the local point (pivotX, pivotY) lands
            // on (x, y). With rotation 0, scale 2, pivot (10, 0) and x = 100, a = 2 and tx = 80,
            // so 2·10 + 80 = 100.
            a = cos * scaleX
            b = -sin * scaleY
            tx = -a * pivotX - b * pivotY + x
            c = sin * scaleX
            d = cos * scaleY
            ty = -d * pivotY - c * pivotX + y
        }

        val transform = _worldTransform
        // Row-by-column product: row 1 is pa·[a b tx] + pb·[c d ty] plus ptx in the last column,
        // and row 2 does the same with pc, pd and pty.
        transform[0] = a * pa + c * pb
        transform[1] = d * pb + b * pa
        transform[2] = ptx + ty * pb + tx * pa
        transform[3] = pd * c + pc * a
        transform[4] = pd * d + pc * b
        transform[5] = pd * ty + pc * tx + pty

        // Listeners are notified only on this lazy rebuild, that is, when something reads the
        // world transform, not when a setter runs.
        isWorldTransformInvalid = false
        _onWorldTransformChange?.dispatch()
    }

    open fun dragged() {
    }

    fun requireParent(): DisplayObjectContainer {
        return parent ?: throw IllegalStateException("Required value was null.")
    }

    fun requireStage(): MpStage {
        return stage ?: throw IllegalStateException("stage missing")
    }

    fun motion(e: RsEvent) {
        doMotion(e)
        _onMotion?.dispatch(e)
    }

    /**
     * Returns the axis-aligned box around all four transformed corners, so rotation enlarges it.
     * Under a 90° rotation the unit square's corners map to (0, 0), (0, 1), (-1, 0) and (-1, 1),
     * giving the box (-1, 0, 1, 1).
     */
    fun rectLocalToGlobal(src: Rectangle, dst: Rectangle? = null): Rectangle {
        val pt0 = Point(src.x, src.y)
        val pt1 = Point(src.x + src.width, src.y)
        val pt2 = Point(src.x, src.y + src.height)
        val pt3 = Point(src.x + src.width, src.y + src.height)

        val p = arrayOf(pt0, pt1, pt2, pt3)
        // The start values sit beyond any expected coordinate, so the first corner replaces both
        // of them.
        val tl = Point(1e33f)
        val br = Point(-1e33f)

        for (i in 0..3) {
            localToGlobal(p[i], p[i])
            tl.coords[0] = Math.min(p[i].coords[0], tl.coords[0])
            tl.coords[1] = Math.min(p[i].coords[1], tl.coords[1])
            br.coords[0] = Math.max(p[i].coords[0], br.coords[0])
            br.coords[1] = Math.max(p[i].coords[1], br.coords[1])
        }
        return if (dst == null) {
            Rectangle(tl.coords[0], tl.coords[1], br.coords[0] - tl.coords[0], br.coords[1] - tl.coords[1])
        } else {
            dst.x = tl.coords[0]
            dst.y = tl.coords[1]
            dst.width = br.coords[0] - tl.coords[0]
            dst.height = br.coords[1] - tl.coords[1]
            dst
        }
    }

    /**
     * Maps only the top-left and bottom-right corners. Under a pure scale and shift this yields
     * the local rect directly: with world scale 2 and no shift, (20, 20, 40, 40) becomes (10, 10,
     * 20, 20).
     */
    fun rectGlobalToLocal(src: Rectangle, dst: Rectangle? = null): Rectangle {
        val pt0 = Point(src.x, src.y)
        val pt1 = Point(src.x + src.width, src.y + src.height)
        globalToLocal(pt0, pt0)
        globalToLocal(pt1, pt1)
        return if (dst == null) {
            Rectangle(pt0.coords[0], pt0.coords[1], pt1.coords[0] - pt0.coords[0], pt1.coords[1] - pt0.coords[1])
        } else {
            dst.x = pt0.coords[0]
            dst.y = pt0.coords[1]
            dst.width = pt1.coords[0] - pt0.coords[0]
            dst.height = pt1.coords[1] - pt0.coords[1]
            dst
        }
    }

    /**
     * Measures along local x and returns only the x difference of the two mapped points, so world
     * scale 2 turns 5 into 10, while a 90° rotation gives 0.
     */
    fun distanceLocalToGlobal(localDistance: Float): Float {
        val localWorldPoint = Point(0f, 0f)
        val localWorldPointShifted = Point(localDistance, 0f)
        val globalWorldPoint = localToGlobal(localWorldPoint, localWorldPoint)
        val globalWorldPointShifted = localToGlobal(localWorldPointShifted, localWorldPointShifted)
        return globalWorldPointShifted.coords[0] - globalWorldPoint.coords[0]
    }

    /**
     * The same two-point difference taken through globalToLocal; with world scale 2, an argument
     * of 10 gives 5.
     */
    fun distanceGlobalToLocal(localDistance: Float): Float {
        val globalWorldPoint = Point(0f, 0f)
        val globalWorldPointShifted = Point(localDistance, 0f)
        val localWorldPoint = globalToLocal(globalWorldPoint, globalWorldPoint)
        val localWorldPointShifted = globalToLocal(globalWorldPointShifted, globalWorldPointShifted)
        return localWorldPointShifted.coords[0] - localWorldPoint.coords[0]
    }
}
