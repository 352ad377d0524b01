/*
 * A push button that draws a skin behind an optional image and text label and turns pointer
 * presses into clicks. Setters mostly record a value, set a dirty flag and call
 * scheduleValidation. onValidate then swaps skins, rebuilds the content image, measures the button
 * and places the skin, image and label. Colour and alpha come from per-button overrides or from
 * stage colour-scheme keys. The button subscribes to scheme changes only while at least one key is
 * set and it is on the stage.
 */
package app.controls

import app.font.TextField
import app.text.PixiTextField
import app.font.TextStyle
import d8.LayoutSettings
import rs.core.event.SimpleSignal
import rs.core.event.Signal
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.RsEvent

open class SkinnedButton() : UiControl() {

    /**
     * A button around a content container (a flow of labels and icons), centred in it. Its
     * subclass handles the press itself (DayTile, the location button), with setPressed.
     */
    constructor(content: UiControl?) : this() {
        // With ownPress false, doStageAdded never attaches motionListener, so the pressed state
        // changes only through setPressed. A UiControl content is centred in onValidate.
        ownPress = false
        if (content != null) {
            contentContainer = content
            addChild(content)
        }
    }

    /**
     * Only this flag decides whether pointer events drive the state machine.
     */
    private var ownPress = true

    @JvmField
    var onClickSignal = Signal<SkinnedButton>()
    @JvmField
    var selectedSignal = SimpleSignal()

    @JvmField
    var labelAlignment = 1 // CENTER

    private var label: TextField? = null
    private var labelText: String? = null

    @JvmField
    var stateSignal = SimpleSignal()

    /**
     * Counts how many of colorKey and alphaKey are non-null (0 to 2). A non-zero count means the
     * button should listen to colour-scheme changes.
     */
    private var styleRefCount = 0
    /**
     * Only 1 and 2 are used; isPressed, updatePressable and getActiveDisplay all test for 2.
     */
    private var state = 1 // 1 - released, 2 - pressed
    private var typeName = "RsButton"
    private var upSkin: DisplayObject? = null
    private var downSkin: DisplayObject? = null
    private var disabledSkin: DisplayObject? = null
    private var overlaySkin: DisplayObject? = null
    private var activeSkin: DisplayObject? = null
    lateinit var fontStyle: TextStyle
    private var content: RegionImage? = null
    private var pendingContent: RegionImage? = null
    protected var contentContainer: DisplayObjectContainer? = null
    private var contentAlign = 1 // CENTER
    private var contentFlag = false
    private var rotateOnPress = false
    private var colorKey: String? = null
    /**
     * -1 means no override, so the colour-scheme key decides.
     */
    private var colorOverride = -1
    private var alphaKey: String? = null
    /**
     * NaN means no override, so alphaKey decides.
     */
    private var alphaOverride = Float.NaN
    private var contentVisible = true
    private var labelGap = 0f
    private var paddingLeft = 0f
    private var paddingTop = 0f
    private var paddingRight = 0f
    private var paddingBottom = 0f
    private var fixedLayout = false
    private var skinDirty = false
    private var contentDirty = false
    private var clickToggles = false

    private var selected = false
    private var pressSource: PressTarget? = null

    init {
        this.isInteractive = true
        this.setClickable(true)
    }

    override var isWorldEnabled: Boolean get() = super.isWorldEnabled; set(value) {
        if (super.isWorldEnabled == value) return

        super.isWorldEnabled = value

        // Marking content dirty makes updateContent call applyContentStyle again, which halves
        // alpha while disabled.
        contentDirty = true
        scheduleValidation()
    }

    fun getContent(): RegionImage? {
        // Returns the most recently set image even before validation has moved it into content.
        return pendingContent
    }

    fun getUpSkin(): DisplayObject? {
        return upSkin
    }

    private fun setState(newState: Int) {
        if (state == newState) return
        state = newState
        // updatePressable runs before the skin swap, so it still acts on the skin shown before the
        // state change.
        skinDirty = true
        updatePressable()
        stateSignal.dispatch(this)
        scheduleValidation()
    }

    private fun updateContent() {
        contentDirty = false

        var container = this.contentContainer
        val content = this.pendingContent

        if (this.content != null) {
            // A previous image always had a container, because it is created below before the
            // first image is added.
            checkNotNull(container).removeChild(this.content!!)
        }

        this.content = content

        if (content != null) {
            content.setFlipX(contentFlag)
            content.isVisible = contentVisible

            // The container is created lazily on first content and kept for later images.
            if (container == null) {
                container = DisplayObjectContainer()
                this.addChild(container)
                this.contentContainer = container
            }

            container.addChild(content)
            applyContentStyle()
        }
    }

    private fun applyContentStyle() {
        val content = this.content ?: return
        val stage = this.stage ?: return
        val colorScheme = stage.colorScheme

        // Overrides win; a scheme value is used only while the override is still -1 or NaN.
        var color = colorOverride
        var alpha = alphaOverride

        if (this.colorKey != null) {
            val key = colorScheme.getColor(this.colorKey!!)
            if (color == -1 && key != -1) color = key
        }

        if (alphaKey != null) {
            val key = colorScheme.getFloat(alphaKey!!)
            if (alpha.isNaN() && !key.isNaN()) alpha = key
        }

        // Focus replaces both resolved values whatever the overrides or keys say.
        if (this.isFocused()) {
            // Light switch to white on highlight
            color = 0xffffff
            alpha = 1f
        }

        if (color != -1) {
            // The colour goes to the whole container, so anything else inside it is tinted too.
            checkNotNull(contentContainer).setColorLight(color)
        }

        if (!alpha.isNaN()) {
            val enabled = this.isWorldEnabled
            var outAlpha = alpha
            if (!enabled) {
                // Example: scheme alpha 0.8 on a disabled button gives 0.4.
                outAlpha *= 0.5f
            }
            content.alpha = outAlpha
        }
    }

    private fun applyLabelStyle() {
        val textField = this.label ?: return
        val stage = this.stage ?: return
        val colorScheme = stage.colorScheme

        // Unlike content, the label has no overrides; only the scheme keys apply.
        var color = colorScheme.getColor(colorKey)
        var alpha = colorScheme.getFloat(alphaKey)

        if (this.isFocused()) {
            // Light switch to white on highlight
            color = 0xffffff
            alpha = 1f
        }

        if (color != -1) {
            textField.multColor = color
        }

        if (!alpha.isNaN()) {
            val enabled = this.isWorldEnabled
            var outAlpha = alpha
            if (!enabled) {
                outAlpha *= 0.5f
            }
            textField.alpha = outAlpha
        }
    }

    private fun updateStyleRefs(key: String?) {
        // Callers pass the new key only when it goes from null to non-null (+1) or back (-1).
        // Example: set colorKey (1, subscribe), set alphaKey (2), clear colorKey (1), clear
        // alphaKey (0, unsubscribe).
        this.styleRefCount += if (key == null) -1 else 1
        // Off stage only the count changes; doStageAdded subscribes later if the count is
        // non-zero.
        val stage = this.stage ?: return
        val colorScheme = stage.colorScheme

        if (this.styleRefCount == 1 && key != null) {
            colorScheme.getOnChange().add(this.updateHandler)
        } else if (this.styleRefCount == 0) {
            colorScheme.getOnChange().remove(this.updateHandler)
        }
    }

    private fun refreshSkins() {
        applyContentStyle()
        applyLabelStyle()
    }

    private fun applyPendingSkins() {
        skinDirty = false

        val prevSkin = activeSkin

        val newSkin = getActiveDisplay()

        if (prevSkin != newSkin) {
            prevSkin?.let { ds -> removeChild(ds) }

            activeSkin = newSkin

            // Index 0 keeps the skin beneath the content and label.
            newSkin?.let { ds -> addChildAt(ds, 0) }
        }

        val overlaySkin = this.overlaySkin
        // Acts only when the overlay's attachment differs from selected: selected attaches it on
        // top, unselected detaches it.
        if (overlaySkin != null && (overlaySkin.parent != null != selected)) {
            if (selected) {
                addChild(overlaySkin)
            } else {
                removeChild(overlaySkin)
            }
        }
    }

    /**
     * The skin to show for the state.
     */
    open fun getActiveDisplay(): DisplayObject? {
        // Pressed uses downSkin, falling back to upSkin, unless rotateOnPress is set. In that case
        // the up skin stays and onValidate rotates it.
        val skin =
            if (state == 2 && !rotateOnPress) downSkin ?: upSkin
            else (upSkin)

        // While focused, disabledSkin replaces the state skin when one is set.
        return if (isFocused()) (disabledSkin ?: skin) else (skin)
    }

    fun getNormalIcon(): DisplayObject? = upSkin

    fun getPressIcon(): DisplayObject? = disabledSkin

    fun refreshDisplay() {
        skinDirty = true
        scheduleValidation()
    }

    fun isPressed(): Boolean = state == 2

    override fun setPressed(value: Boolean) {
        setState(if (value) 2 else 1)
    }

    override fun dragged() {
        super.dragged()
        revertPressedState()
    }

    /**
     * A drag while pressed releases the button without going through handleRelease, so no click
     * fires.
     */
    private fun revertPressedState() {
        if (state == 2) {
            setState(1)
        }
    }

    private val motionListener = object : EventListener<Any?> {
        private fun handleMotion(e: RsEvent) {
            if (!isWorldEnabled) return

            if (e.isPress) {
                // Consuming the press keeps it for this button.
                e.consumed = true
                enterPressedState(e)
            } else if (e.isDoubleClick) {
                cancelPress()
            } else if (e.isRelease) {
                handleRelease(e)
            }
        }

        override fun onEvent(e: Any?) {
            handleMotion(e as RsEvent)
        }
    }

    private fun enterPressedState(e: RsEvent) {
        this.setState(2)
    }

    private fun handleRelease(e: RsEvent) {
        // A release with no prior press on this button is ignored.
        if (state != 2) return
        this.setState(1)

        // Events of type 3 release the state but fire no click.
        if (e.type == 3) return

        // The click counts only if the release lands on the button. The selection toggle happens
        // before onClick and the signal, so listeners see the new selection.
        if (this.isHit) {
            e.consumed = true

            if (clickToggles) setSelected(!selected)

            onClick()
            onClickSignal.dispatch(this)
        }
    }

    private fun cancelPress() {
        // Refreshes only the Pressable skin; the state value stays as it was.
        updatePressable()
    }

    fun setLabel(value: TextField?) {
        if (this.label != null) {
            removeChild(this.label!!)
        }
        this.label = value
        if (this.labelText != null && value != null) {
            value.text = this.labelText!!
        }
        if (value != null) {
            addChild(value)
        }
        // Only layout is invalidated here; the style is applied when onValidate positions the
        // label.
        invalidateLayout()
    }

    open fun setTypeNameInt(type: String) {
        this.typeName = type
    }

    fun setFixedLayout(value: Boolean) {
        this.fixedLayout = value
    }

    fun setClickToggles(value: Boolean) {
        this.clickToggles = value
    }

    /**
     * Set alpha property key (at ColorScheme).
     */
    open fun setAlphaKey(value: String?) {
        if (this.alphaKey == value) return
        val old = this.alphaKey
        this.alphaKey = value

        // A change from one non-null key to another leaves the count and subscription as they are.
        if (old == null || value == null) updateStyleRefs(value)
    }

    /**
     * Set color property key (at ColorScheme).
     */
    open fun setColorKey(value: String?) {
        if (this.colorKey == value) return
        val old = this.colorKey
        this.colorKey = value

        // Same counting rule as setAlphaKey; both keys share styleRefCount.
        if (old == null || value == null) updateStyleRefs(value)
    }

    /**
     * Set color of button content.
     *
     * Does not affect the skins.
     */
    fun setColorOverride(value: Int) {
        if (colorOverride == value) return
        colorOverride = value

        scheduleValidation()
    }

    /**
     * Placement of content over skin.
     * Can be 0 (left), 1 (center) or 2 (right).
     */
    fun setContentAlign(value: Int) {
        if (contentAlign == value) return
        contentAlign = value
        scheduleValidation()
    }

    /**
     * Set whether will be visible content
     */
    fun setContentVisible(value: Boolean) {
        if (contentVisible == value) return
        // Applied at once to the current image, and stored so updateContent applies it to later
        // images.
        content?.isVisible = value
        this.contentVisible = value
    }

    override fun setFocused(value: Boolean) {
        super.setFocused(value)
        refreshSkins()
    }

    /**
     * Flip rendering of content.
     */
    fun setContentFlag(value: Boolean) {
        if (contentFlag == value) return
        // Stored for later images too; updateContent passes it to setFlipX.
        content?.setFlipX(value)
        this.contentFlag = value
    }

    /**
     * Content image.
     */
    fun setContent(value: RegionImage?) {
        // Applied only during validation, by updateContent.
        this.pendingContent = value
        contentDirty = true
        scheduleValidation()
    }

    /**
     * Set the default skin of the button.
     */
    fun setUpSkin(value: DisplayObject?) {
        if (upSkin === value) return
        this.upSkin = value
        skinDirty = true
        scheduleValidation()
    }

    /**
     * Set the skin of the button while it is focused.
     */
    fun setDisabledSkin(value: DisplayObject?) {
        if (disabledSkin == value) return
        this.disabledSkin = value
        skinDirty = true
        scheduleValidation()
    }

    /**
     * Gap between label and content
     */
    fun setLabelGap(value: Float) {
        if (labelGap == value) return

        labelGap = value
        scheduleValidation()
    }

    /**
     * Sync the pressed state of the alpha skin with the press target.
     *
     * @param value press target or null
     */
    fun setPressSource(value: PressTarget?) {
        val oldValue = this.pressSource
        if (oldValue === value) return

        // The handler moves from the old target to the new one, so at most one target drives the
        // alpha skin.
        oldValue?.signal?.remove(alphaHandler)

        this.pressSource = value
        if (value == null) return

        value.signal.add(alphaHandler)
        // Syncs at once instead of waiting for the next signal or transform update.
        updateAlphaSkin()
    }

    private val alphaHandler = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateAlphaSkin()
        }
    }

    override fun updateWorldTransform() {
        super.updateWorldTransform()
        // Runs on every world-transform update, so the alpha skin follows the button as it moves.
        updateAlphaSkin()
    }

    private fun updateAlphaSkin() {
        val pressSource = pressSource ?: return

        val skin = upSkin as? AlphaSkin ?: return
        // A fully transparent alpha skin is left as it is.
        if (skin.alpha == 0f) return

        val pressY = pressSource.getPressY()
        // Pressed when the press target reports a y other than -1 and the button's bottom edge
        // passes it. Example: transform element 5 = 100, height 40, pressY 120 gives 140 > 120, so
        // pressed.
        val obs = pressY != -1f && this._worldTransform[5] + getHeight() > pressY

        skin.setPressed(obs)
    }

    private fun updatePressable() {
        val skin = activeSkin
        if (skin is Pressable) {
            // The skin looks pressed only while the state is pressed and the pointer is over the
            // button.
            skin.setPressed(state == 2 && isHit)
        }
    }

    private fun updateLayout(): Boolean {
        // Despite the names, these are true when no explicit size is set, so that dimension is
        // measured from the children.
        val fixedWidth = this.explicitWidth.isNaN()
        val fixedHeight = this.explicitHeight.isNaN()

        // Both sizes explicit: nothing is measured and false is returned.
        if (!fixedWidth && !fixedHeight) return false

        var resultWidth = 0f
        var resultHeight = 0f

        val content = this.content
        if (content != null && !fixedLayout) {
            if (fixedWidth) {
                resultWidth += content.getWidth()
                // The gap is added only when a label follows the image. Example: image 24, gap 6,
                // label 50, 8 padding each side gives 96.
                if (label != null) resultWidth += labelGap
            }

            if (fixedHeight) resultHeight += content.getHeight()
        }

        val label = this.label
        if (label != null) {
            if (fixedWidth) resultWidth += label.getWidth()
            // Height is the taller of the image and the label, plus top and bottom padding.
            if (fixedHeight) resultHeight =
                kotlin.math.max(resultHeight, label.getHeight())
        }

        resultWidth += paddingLeft + paddingRight
        resultHeight += paddingTop + paddingBottom

        return applySize(resultWidth, resultHeight, false)
    }

    /**
     * Returns the label, creating it when absent.
     */
    fun ensureLabel(): TextField {
        // fontStyle must be initialised before the first label is created, or this call throws.
        val label = this.label ?: PixiTextField(fontStyle)
            .also {
                this.addChild(it)
                this.label = it
                it.text = labelText ?: ""
                applyLabelStyle()
                scheduleValidation()
            }
        return label
    }

    override fun onKeyPress(e: KeyEvent) {
        super.onKeyPress(e)
        e.consumed = true
        // Keys fire only onClickSignal; onClick and the selection toggle are not called.
        this.onClickSignal.dispatch(this)
    }

    override fun onValidate() {
        // Skins are swapped before content is rebuilt and before layout, so the sizing below acts
        // on the current skin.
        if (this.childrenDirty || skinDirty) {
            applyPendingSkins()
        }
        if (contentDirty) {
            updateContent()
        }

        updateLayout()
        (contentContainer as? UiControl)?.let {
            it.validate()
            // Centred and rounded down. Example: width 100, child 37 gives x = 31.
            it.x = Math.floor((width - it.getWidth()) / 2.0).toFloat()
            it.y = Math.floor((height - it.getHeight()) / 2.0).toFloat()
        }

        // Resize skin
        var skin = this.activeSkin

        var pos = 0f

        if (skin != null) {
            DisplayUtil.setSizeOf(skin, width, height)
            if (skin is AlphaSkin) {
                skin.update()
            }

            if (rotateOnPress && this.state == 2) {
                skin.x = Math.floor(this.getWidth() / 2.0).toFloat()
                skin.y = Math.floor(this.getHeight() / 2.0).toFloat()
                skin.pivotX = Math.floor(this.getWidth() / 2.0).toFloat()
                skin.pivotY = Math.floor(this.getHeight() / 2.0).toFloat()
                // Rotates the skin by half a turn about its centre while pressed.
                skin.rotation = Math.PI.toFloat()
            } else {
                skin.x = 0f
                skin.y = 0f
                skin.pivotX = 0f
                skin.pivotY = 0f
                skin.rotation = 0f
            }
        }

        skin = this.overlaySkin
        if (skin != null) {
            DisplayUtil.setSizeOf(
                skin, this.width, height
            )
        }

        var rtl: Boolean = LayoutSettings.isRtl

        var icons = content
        val label = label

        if (icons != null) {
            if (contentAlign == 0) {
                pos = paddingLeft
                if (rtl) {
                    // In right-to-left layouts, left alignment starts from the right edge.
                    // Example: width 120, image 24, right padding 8 gives x = 88.
                    pos = getWidth() - icons.getWidth() - paddingRight
                }
            } else if (contentAlign == 1) {
                pos = getWidth() / 2f - icons.getWidth() / 2f
            }

            if (contentAlign == 2) {
                // Right alignment puts the image after the label, so a label must exist or
                // checkNotNull throws.
                pos =
                    paddingLeft + checkNotNull(label).getWidth() + labelGap
            }

            val y =
                getHeight() / 2f - icons.getHeight() / 2f

            icons.x = Math.floor(pos.toDouble()).toFloat()
            icons.y = (
                Math.floor(y.toDouble()).toFloat()
            )
        }

        if (label != null) {
            if (icons != null) {
                if (contentAlign == 0) {
                    // The label follows the image, or in right-to-left layouts precedes it by the
                    // gap.
                    pos =
                        icons.x + icons.getWidth() + labelGap

                    if (rtl) {
                        pos = icons.x - labelGap - label.getWidth()
                    }
                } else if (contentAlign == 2) {
                    pos = paddingLeft
                }
            } else {
                pos = paddingLeft
                if (this.labelAlignment == 1) {
                    pos =
                        getWidth() / 2f - label.getWidth() / 2f
                }
                if (this.labelAlignment == 2) {
                    pos = getWidth() - label.getWidth()
                }
            }

            val y =
                paddingTop + (height - label.getHeight() - paddingTop - paddingBottom) / 2f

            label.x = Math.floor(pos.toDouble()).toFloat()
            label.y = Math.floor(y.toDouble()).toFloat()
            // Restyled on each validation, so focus and enable changes reach the label.
            applyLabelStyle()
        }
    }

    override fun doStageAdded() {
        val stage = checkNotNull(this.stage)
        val colorScheme = stage.colorScheme

        // Catches up on keys set while off stage, since updateStyleRefs skips subscribing without
        // a stage.
        if (styleRefCount != 0) colorScheme.getOnChange().add(updateHandler)
        super.doStageAdded()

        val labelText = this.labelText
        if (labelText != null) {
            // Creates the label deferred by setLabelText while off stage.
            ensureLabel().text = labelText
        }

        if (ownPress) this.getOnMotion().add(motionListener)
        refreshSkins()
    }

    override fun doStageRemoved() {
        val stage = checkNotNull(this.stage)
        val colorScheme = stage.colorScheme

        if (styleRefCount != 0) colorScheme.getOnChange().remove(updateHandler)
        this.getOnMotion().remove(motionListener)
        super.doStageRemoved()
    }

    private val updateHandler = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            refreshSkins()
        }
    }

    protected open fun onClick() {
    }

    fun getLabel(): TextField? {
        return this.label
    }

    fun getState(): Int {
        return state
    }

    override fun getStyleName(): String {
        return this.typeName
    }

    override fun setPadding(value: Float) {
        this.setPaddingLeft(value)
        this.setPaddingRight(value)
        this.setPaddingTop(value)
        this.setPaddingBottom(value)
    }

    fun setStartPadding(value: Float) {
        // Start maps to the right side only when clipped is true and the layout is right-to-left.
        if (clipped && LayoutSettings.isRtl) setPaddingRight(value) else setPaddingLeft(value)
    }

    fun getPaddingLeft(): Float = paddingLeft

    fun getPaddingRight(): Float = paddingRight

    fun setPaddingLeft(value: Float) {
        if (this.paddingLeft == value) return
        paddingLeft = value
        scheduleValidation()
    }

    fun setEndPadding(value: Float) {
        if (clipped && LayoutSettings.isRtl) setPaddingLeft(value) else setPaddingRight(value)
    }

    fun setPaddingRight(value: Float) {
        if (this.paddingRight == value) return
        paddingRight = value
        scheduleValidation()
    }

    fun setPaddingTop(value: Float) {
        if (this.paddingTop == value) return
        paddingTop = value
        scheduleValidation()
    }

    fun setPaddingBottom(value: Float) {
        if (this.paddingBottom == value) return
        paddingBottom = value
        scheduleValidation()
    }

    /**
     * Whether the button is selected.
     *
     * The overlay skin is shown while the button is selected.
     */
    open fun isSelected(): Boolean {
        return this.selected
    }

    open fun setSelected(value: Boolean) {
        if (selected == value) return
        selected = value
        skinDirty = true

        val activeSkin = this.activeSkin
        // Only an AlphaSkin is told of the change directly; the overlay updates on validation.
        if (activeSkin is AlphaSkin) {
            activeSkin.setSelected(value)
        }
        selectedSignal.dispatch(this)
        scheduleValidation()
    }

    fun setOverlaySkin(value: DisplayObject?) {
        if (overlaySkin == value) return
        // The old overlay is detached at once; the new one is attached during validation if
        // selected.
        overlaySkin?.let { if (it.parent != null) removeChild(it) }
        overlaySkin = value

        skinDirty = true
        scheduleValidation()
    }

    fun setLabelText(value: String?) {
        if (labelText === value) return

        this.labelText = value
        var label = this.label
        // Off stage no label is created; doStageAdded creates it from labelText.
        if (label == null && stage != null) {
            label = this.ensureLabel()
        }

        if (label != null) label.text = this.labelText ?: ""
        scheduleValidation()
    }

    companion object
}
