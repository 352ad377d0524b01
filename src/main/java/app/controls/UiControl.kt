/*
 * Base UI control on a display container: it tracks explicit and clamped size, min/max limits,
 * focus, key and motion listening, a background skin and an animated alpha fade. Construction
 * throws off the controller thread. When first added to a stage, doStageAdded runs init once (skin
 * initializer, then doInit, then initSignal), schedules validation and registers focus and
 * listeners. Size setters go through applySize, which clamps, stores, signals and schedules
 * validation. scheduleValidation clears the invalidated flag and asks the color scheme to
 * validate; validate then sizes the skin and runs doLayout. Child changes, focus changes and
 * enabled changes also invalidate the layout.
 */
package app.controls

import app.animation.AnimationDefaults
import app.animation.Animator
import app.animation.AnimatorListener
import app.animation.ValueAnimator
import app.display.DisplayAnimators
import d8.LayoutSettings
import rs.lib.mp.pixi.FloatMath
import util.PropertyWrapper
import rs.core.event.Event
import rs.core.event.Signal
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.MpStage
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sizeable

open class UiControl : DisplayObjectContainer(), Sizeable {

    // ── Signals ─────────────────────────────────────────────────────────────
    @JvmField
    var visibilitySignal = Signal<Event>()
    @JvmField
    var sizeSignal = Signal<Event>()
    @JvmField
    var initSignal = Signal<Event?>()

    // ── Sizing ──────────────────────────────────────────────────────────────
    @JvmField
    var explicitWidth: Float = Float.NaN
    @JvmField
    protected var explicitHeight: Float = Float.NaN
    /**
     * Starts at Int.MAX_VALUE as a float, which leaves the width effectively unbounded until
     * setMaxX lowers it.
     */
    private var maxX = Int.MAX_VALUE.toFloat()
    private var maxY = Int.MAX_VALUE.toFloat()
    private var minX = 0f
    private var minY = 0f
    /**
     * Read by hitTest, which widens the hit area when the content is bigger than the control.
     */
    @JvmField
    var contentWidth: Float = 0f
    @JvmField
    var contentHeight: Float = 0f

    private var hitPadding: Float = 0f
    private var hitPaddingLeft: Float = 0f

    private var clickable: Boolean = false

    // ── Navigation / focus ──────────────────────────────────────────────────
    private var initialized: Boolean = false
    /**
     * The flag is true when no validation is pending. scheduleValidation sets it to false, and
     * validate sets it back to true. It starts as true, so validate does nothing until a
     * validation has been scheduled.
     */
    private var invalidated: Boolean = true
    private var focusEnabled: Boolean = false
    private var focused: Boolean = false

    // ── Styling ─────────────────────────────────────────────────────────────
    private var styleName: String? = null
    @JvmField
    var backgroundColor: Int = 0xFFFFFF
    @JvmField
    var clipped: Boolean = false

    // ── Animation ───────────────────────────────────────────────────────────
    private var animationDuration = 500L
    private var animationDelay = 0L
    private var fadeAnimation: ValueAnimator? =
        null
    private var alphaTarget = 0f

    // ── Size and property wrappers (width / height) ─────────────────────────
    @JvmField
    var width: Float = 0f

    @JvmField
    protected var height: Float = 0f

    private val widthProperty: PropertyWrapper<Float> =
        object : PropertyWrapper<Float> {
            override fun set(value: Float) {
                setWidth(value)
            }

            override fun get(): Float = getWidth()
        }

    private val heightProperty: PropertyWrapper<Float> =
        object : PropertyWrapper<Float> {
            override fun set(value: Float) {
                setHeight(value)
            }

            override fun get(): Float = getHeight()
        }

    /**
     * Hides the control when a fade ends at alpha 0. An end that follows a cancel is skipped, and
     * the cancel flag is reset on that end so the next run is handled normally.
     */
    private val fadeListener: AnimatorListener =
        object : AnimatorListener {
            private var wasCanceled = false

            override fun onAnimationCancel(animation: Animator) {
                wasCanceled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (wasCanceled) {
                    wasCanceled = false
                    return
                }
                if (FloatMath.isEqual(alpha, 0f)) {
                    isVisible = false
                }
            }
        }

    private fun onKey(keyEvent: KeyEvent) {
        val key = keyEvent.keyCode
        val modifiers = keyEvent.modifiers

        // Key code 0 combined with one of these four modifier values goes to onKeyPress; every
        // other key event goes to onKeyOther.
        if (key == 0 && (modifiers == 23 || modifiers == 66 || modifiers == 96 || modifiers == 107)) {
            onKeyPress(keyEvent)
            return
        }
        onKeyOther(keyEvent)
    }

    /**
     * Marks a size-driven update as pending; validate clears the mark after it runs.
     */
    private fun markPending() {
        updatePending = true
        scheduleValidation()
    }

    /**
     * keyListening records whether onKey is registered with the stage, so the early return stops
     * it from being added or removed twice. Off the stage nothing changes, and doStageAdded calls
     * this again later.
     */
    private fun updateKeyListener() {
        val stage = stage ?: return
        val shouldListen = isFocused()
        if (keyListening == shouldListen) return
        keyListening = shouldListen
        if (shouldListen) {
            stage.keyEvents.add(::onKey)
        } else {
            stage.keyEvents.remove(::onKey)
        }
    }

    private fun updateMotionListener() {
        val shouldListen = isInteractive && stage != null
        // Checking has() before add or remove keeps repeated calls from registering the handler
        // twice.
        val currentlyListening = getOnMotion().has(::onMotionEvent)
        if (currentlyListening == shouldListen) return
        if (shouldListen) {
            getOnMotion().add(::onMotionEvent)
        } else {
            getOnMotion().remove(::onMotionEvent)
        }
    }

    private fun onMotionEvent(value: Any?) {
        val rsEvent = value as RsEvent?
        if (rsEvent == null) {
            throw IllegalStateException("Required value was null.")
        }
        onMotion(rsEvent)
    }

    /**
     * A motion event is consumed only when isClickable says so; subclasses can decide per event.
     * Returns whether it was consumed.
     */
    protected open fun onMotion(e: RsEvent): Boolean {
        // The consumed flag is overwritten here, not combined with any earlier value on the event.
        e.consumed = isClickable(e)
        return e.consumed
    }

    protected open fun isClickable(motionEvent: RsEvent): Boolean {
        return clickable
    }

    protected open fun onKeyOther(keyEvent: KeyEvent) {
    }

    protected open fun onKeyPress(keyEvent: KeyEvent) {
    }

    open fun invalidateLayout() {
        childrenDirty = true
        scheduleValidation()
    }

    /**
     * Throws when the control is off the stage. Otherwise it asks DisplayUtil.isInside whether the
     * focus manager's focused control lies within this control.
     */
    fun isFocusedWithin(): Boolean {
        val stage = stage
        if (stage == null) {
            throw IllegalStateException("Required value was null.")
        }
        val focused = stage.colorScheme.getFocusManager().getFocusedControl()
        return DisplayUtil.isInside(this, focused)
    }

    open fun isFocused(): Boolean {
        return focused
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    fun getMaxX(): Float {
        return maxX
    }

    protected open fun getMaxY(): Float {
        return maxY
    }

    fun getMinX(): Float {
        return minX
    }

    fun getMinY(): Float {
        return minY
    }

    fun setAnimationDuration(value: Long) {
        if (animationDuration == value) return
        animationDuration = value
        // An animator that already exists gets the new duration too; a later one picks it up when
        // it is created.
        fadeAnimation?.setDuration(value)
    }

    /**
     * Ms the alpha fade waits before it moves; it also holds back a fade already started.
     */
    fun setAnimationDelay(value: Long) {
        animationDelay = value
        fadeAnimation?.setStartDelay(value)
    }

    /**
     * Off the stage only the flag changes; doStageAdded registers the control with the focus
     * manager when it is attached.
     */
    fun setFocusEnabled(enabled: Boolean) {
        if (focusEnabled == enabled) return
        focusEnabled = enabled
        if (stage != null) {
            val stage = stage
            if (stage == null) {
                throw IllegalStateException("Required value was null.")
            }
            val manager = stage.colorScheme.getFocusManager()
            manager.setFocusable(this, enabled)
        }
    }

    /**
     * Tells the focus manager, then invalidates the layout and updates the key listener, so key
     * events reach this control only while it is focused.
     */
    open fun setFocused(focused: Boolean) {
        if (this.focused == focused) return
        this.focused = focused
        val stage = stage
        if (stage != null) {
            val manager = stage.colorScheme.getFocusManager()
            if (focused) {
                manager.setFocusedControl(this)
            } else {
                manager.setFocusedControl(null)
            }
        }
        invalidateLayout()
        updateKeyListener()
    }

    fun setMaxX(value: Float) {
        if (maxX == value) return
        maxX = value
        scheduleValidation()
    }

    fun setMinY(value: Float) {
        if (minY == value) return
        minY = value
        scheduleValidation()
    }

    fun setMinX(value: Float) {
        if (minX == value) return
        minX = value
        scheduleValidation()
    }

    /**
     * Clamps the requested size to the limits, stores it and notifies
     * listeners when it changed.
     */
    protected fun applySize(
        requestedWidth: Float,
        requestedHeight: Float,
        force: Boolean,
    ): Boolean {
        // Example: with minX 42, maxX unbounded and no explicit width, a request of 30 gives 42.
        // With explicitWidth 100, the result is 100 whatever the limits are. sizeSignal fires on
        // any change, even when force is false, and the return value reports whether anything
        // changed.
        val clampedW =
            if (explicitWidth.isNaN()) minOf(maxX, maxOf(minX, requestedWidth)) else explicitWidth
        val clampedH =
            if (explicitHeight.isNaN()) {
                minOf(getMaxY(), maxOf(minY, requestedHeight))
            } else {
                explicitHeight
            }
        val widthChanged = width != clampedW
        if (widthChanged) {
            width = clampedW
        }
        val heightChanged = height != clampedH
        if (heightChanged) {
            height = clampedH
        }
        val changed = widthChanged || heightChanged
        if (changed) {
            if (force) {
                scheduleValidation()
            }
            if (force) {
                markPending()
            }
            sizeSignal.dispatch(getEventDispatcher())
        }
        return changed
    }

    /**
     * Cancels a running fade first, and returns early if the alpha already equals the target. It
     * makes the control visible so a fade-in can be seen. The animator is created once, with the
     * listener, interpolator, duration and delay; after that each call only sets a new target and
     * starts it. If createAlphaAnimator returns null, the alpha does not change.
     */
    fun setAlphaAnimated(targetAlpha: Float) {
        var fadeAnim = fadeAnimation
        if (fadeAnim != null && fadeAnim.isRunning()) {
            fadeAnim.cancel()
        }
        if (alphaTarget != targetAlpha) {
            alphaTarget = targetAlpha
        }
        if (alphaTarget == alpha) {
            return
        }
        if (!isVisible) {
            isVisible = true
        }
        if (fadeAnimation == null) {
            val animationSlot = AnimationDefaults.interpolator()
            fadeAnim = DisplayAnimators.createAlphaAnimator(this)
            fadeAnimation = fadeAnim
            if (fadeAnim != null) {
                fadeAnim.addListener(fadeListener)
                fadeAnim.setInterpolator(animationSlot)
                fadeAnim.setDuration(animationDuration)
                fadeAnim.setStartDelay(animationDelay)
            }
        }
        val animation = fadeAnimation
        if (animation != null) {
            animation.setTargetValue(targetAlpha)
            animation.start()
        }
    }

    fun setHitPadding(value: Float) {
        hitPadding = value
    }

    fun setHitPaddingLeft(value: Float) {
        hitPaddingLeft = value
    }

    override fun setHeight(value: Float) {
        // A NaN explicit size means no explicit size. Setting NaN falls back to the clamped
        // current height.
        if (FloatMath.isEqual(explicitHeight, value)) return
        explicitHeight = value
        applySize(width, if (value.isNaN()) height else value, true)
    }

    /**
     * visibilitySignal fires only on a real change, and it carries the same shared event object
     * every time.
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (super.isVisible == value) return
            super.isVisible = value
            visibilitySignal.dispatch(getVisibilityState())
        }

    override fun setWidth(value: Float) {
        if (FloatMath.isEqual(explicitWidth, value)) return
        explicitWidth = value
        // Passing NaN clears the explicit width and re-applies the current width, so the min and
        // max limits take effect again.
        applySize(if (value.isNaN()) width else value, height, true)
    }

    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(enabled) {
            // Invalidates only when the enabled state actually changes.
            if (super.isWorldEnabled == enabled) return
            super.isWorldEnabled = enabled
            invalidateLayout()
        }

    fun setClickable(clickable: Boolean) {
        this.clickable = clickable
    }

    /**
     * Must run on the controller thread. It does nothing when no validation is pending or the
     * control is disposed. The flag is set before runValidation, so any scheduleValidation raised
     * during layout clears it again and leaves a fresh pass pending.
     */
    open fun validate() {
        threadController.checkThread()
        if (invalidated || isDisposed) {
            return
        }
        invalidated = true
        runValidation()
        childrenDirty = false
        updatePending = false
    }

    fun validateNow() {
        validate()
    }

    override fun doSetInteractive(interactive: Boolean) {
        super.doSetInteractive(interactive)
        updateMotionListener()
    }

    /**
     * init runs only on the first attach; later re-attachments skip it but still schedule
     * validation and register focus and listeners.
     */
    override fun doStageAdded() {
        if (!initialized) {
            init()
        }
        scheduleValidation()
        if (focusEnabled) {
            val stage = stage
            if (stage == null) {
                throw IllegalStateException("Required value was null.")
            }
            val manager = stage.colorScheme.getFocusManager()
            manager.setFocusable(this, true)
        }
        updateKeyListener()
        updateMotionListener()
    }

    /**
     * Expects stage to be set while this callback runs, and throws otherwise. It undoes the key
     * and focus registrations that doStageAdded made.
     */
    override fun doStageRemoved() {
        val stage = stage
        if (stage == null) {
            throw IllegalStateException("Required value was null.")
        }
        if (keyListening) {
            stage.keyEvents.remove(::onKey)
            keyListening = false
        }
        if (focusEnabled) {
            val manager = stage.colorScheme.getFocusManager()
            manager.setFocusable(this, false)
        }
        updateMotionListener()
    }

    protected open fun doInit() {
    }

    /**
     * The skin is sized to the control before doLayout runs, so layout code sees a background that
     * already matches the current size.
     */
    protected fun runValidation() {
        DisplayUtil.setSizeOf(skin, width, height)
        onValidate()
    }

    protected open fun onValidate() {
        doLayout()
    }

    // The pressable family (a button with no content of its own): press state, padding, and
    // a hook for layout, run on validation.
    private var pressable = false
    private var inset = 0f
    open var debugName = "UiControl"

    protected open fun doLayout() {
    }

    fun setPressable(value: Boolean) {
        pressable = value
    }

    private var skin: DisplayObject? = null

    /**
     * The background the skin initializer set (Pressable ones show the pressed state); none by
     * default. It lies behind the content, at the control's size.
     */
    fun getSkin(): DisplayObject? = skin

    /**
     * The old skin is removed before the new one is stored. The new one goes in at index 0, behind
     * every other child.
     */
    fun setSkin(value: DisplayObject?) {
        skin?.let { removeChild(it) }
        skin = value
        value?.let { addChildAt(it, 0) }
    }

    open fun setPressed(value: Boolean) {
        if (pressable) (getSkin() as? Pressable)?.setPressed(value)
    }

    open fun setPadding(value: Float) {
        inset = value
        invalidateLayout()
    }

    fun getInset(): Float = inset

    /**
     * The widest the content may be: the max width.
     */
    fun getWidthLimit(): Float = getMaxX()

    fun invalidate() = invalidateLayout()

    /**
     * Listeners are removed before cancel, so the fade listener does not react to this cancel.
     */
    override fun doDispose() {
        if (fadeAnimation != null) {
            fadeAnimation?.removeAllListeners()
            fadeAnimation?.cancel()
            fadeAnimation = null
        }
        super.doDispose()
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    /**
     * Example: width 40 with contentWidth 100 gives shiftX = min(0, 20 - 50) = -30 and contentW =
     * 100. A left-to-right hit then needs x > -30 + hitPaddingLeft and x < 70 - hitPadding. When
     * the content fits, shiftX is 0 and the area is the control's own size. A hit from
     * super.hitTest always counts.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        val padWidth = getWidth()
        val padHeight = getHeight()
        val originX = 0f
        val originY = 0f
        val shiftX = minOf(0f, originX + (padWidth / 2f) - (contentWidth / 2f))
        val shiftY = minOf(0f, originY + (padHeight / 2f) - (contentHeight / 2f))
        val contentW = maxOf(padWidth, contentWidth)
        val contentH = maxOf(padHeight, contentHeight)
        if (super.hitTest(x, y)) {
            return true
        }
        // A clipped right-to-left control measures its hit area leftward from shiftX, and
        // hitPadding trims both ends.
        if (clipped && LayoutSettings.rtl) {
            return x < shiftX - hitPadding &&
                x > shiftX - contentW + hitPadding &&
                y > shiftY &&
                y < shiftY + contentH
        }
        return x > shiftX + hitPaddingLeft &&
            x < shiftX + contentW - hitPadding &&
            y > shiftY &&
            y < shiftY + contentH
    }

    override fun addChild(child: DisplayObject) {
        // Adding or removing a child always schedules a layout pass.
        super.addChild(child)
        invalidateLayout()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidateLayout()
    }

    /**
     * Must run on the controller thread, and a second call only logs. It needs a current stage
     * whose color scheme has a skin. The skin initializer runs before doInit, so doInit can read
     * the fonts, textures and skins that the initializer set.
     */
    fun init() {
        if (!threadController.isCurrentThread()) {
            throw RuntimeException("RsControl was created on the main thread")
        }
        if (initialized) {
            severe(
                "RsControl.init() control is already initialized(), skipped, control=" + this,
            )
            return
        }
        val stage = MpStage.current()
        if (stage == null) {
            throw IllegalStateException("Required value was null.")
        }
        val skin = stage.colorScheme.getSkin()
        if (skin == null) {
            throw IllegalStateException("Required value was null.")
        }
        skin.applyInitializer(this)
        initialized = true
        doInit()
        initSignal.dispatch(null)
    }

    /**
     * The flag is cleared even off the stage, but the request goes to the color scheme only while
     * attached; doStageAdded schedules again on attach.
     */
    open fun scheduleValidation() {
        invalidated = false
        if (stage != null) {
            threadController.checkThread()
            val stage = stage
            if (stage == null) {
                throw IllegalStateException("Required value was null.")
            }
            stage.colorScheme.requestValidation(this)
        }
    }

    /**
     * Both explicit sizes are stored directly, so the min and max limits no longer apply to either
     * dimension.
     */
    override fun setSize(width: Float, height: Float) {
        explicitHeight = height
        explicitWidth = width
        applySize(width, height, true)
    }

    override fun getHeight(): Float {
        return height
    }

    override fun getWidth(): Float {
        return width
    }

    open fun getStyleName(): String? {
        return styleName
    }

    companion object {
        private fun createVisibilityState(control: UiControl): ControlEvent {
            return ControlEvent(control)
        }

        private fun createEventState(control: UiControl): Event {
            return ControlEvent(control)
        }
    }

    /**
     * Created lazily once and reused, so every dispatch passes the same event object.
     */
    private val visibilityHolder: ControlEvent by lazy { createVisibilityState(this) }

    private fun getVisibilityState(): ControlEvent {
        return visibilityHolder
    }

    private val eventHolder: Event by lazy { createEventState(this) }

    private fun getEventDispatcher(): Event {
        return eventHolder
    }

    @JvmField
    protected var childrenDirty: Boolean = false
    @JvmField
    protected var updatePending: Boolean = false
    private var keyListening: Boolean = false
    /**
     * Any UiControl constructed off the controller thread throws right away.
     */
    init {
        if (!threadController.isCurrentThread()) {
            throw RuntimeException("RsControl was created on the main thread")
        }
    }
}
