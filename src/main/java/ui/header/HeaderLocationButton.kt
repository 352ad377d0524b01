/*
 * Shows the selected location's name as a two-line label, with a region subtitle, a geo-location
 * icon and sometimes a search icon, all laid out in one horizontal row handed to the superclass.
 * While on stage it listens to colour-scheme changes, motion events and changes of the location
 * selection, and each selection change runs updateLayout. That method works out the width left for
 * text, rewraps both labels, toggles the icons and reapplies colours. A press released over the
 * button, or a key press, clears any highlight and dispatches touchHandler, and setYPosition
 * slides the button vertically with a lazily built tween.
 */
package ui.header

import animation.Tween
import app.controls.AlphaSkin
import d8.LayoutSettings
import app.landscape.LandscapeStage
import layout.FlowLayoutParams
import ra.HorizontalLayout
import report.ErrorReporter
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.severe
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.RsEvent
import app.controls.SkinnedButton as RsButton
import rs.lib.mp.ui.RsFlowContainer
import screen.ScreenView
import app.font.TextField
import app.font.TextFieldFactory
import tween.DobTweens

/**
 * Header button that shows the current location name with an optional second line,
 * a geo-location icon and, in some modes, a search icon.
 */
class HeaderLocationButton(private val view: ScreenView) : RsButton(createContainer()) {
    private var buttonName = "LocationButton"

    private val geoIcon: RegionImage
    private val locationContainer: RsFlowContainer
    private val locationText: TextField
    private val subtitleText: TextField
    /**
     * Width left for text, recomputed by each updateLayout; it stays NaN until the first layout.
     */
    private var maxWidth = Float.NaN
    /**
     * Colour-scheme keys read by applyColors whenever the button is not selected, where
     * checkNotNull throws if they are still null.
     */
    private var alphaKey: String? = null
    private var colorKey: String? = null
    @JvmField
    var touchHandler: Signal<Any?> = Signal()
    private var highlighted = false

    private var searchIcon: RegionImage? = null
    /**
     * Last requested y target; NaN means none yet, so the first setYPosition snaps instead of
     * animating.
     */
    private var yPosition = Float.NaN
    private val moveTween: Tween by lazy { createMoveTween() }

    private val layoutListener: (Event) -> Unit = { updateLayout() }
    private val colorListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            applyColors()
        }
    }
    private val motionListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Motion payloads are cast to RsEvent, so any other type throws ClassCastException
            // here.
            handleMotionEvent(value as RsEvent)
        }
    }

    init {
        isInteractive = true
        setFocusEnabled(true)
        setClickable(true)
        val textures = LandscapeStage.current().uiAtlas
        val uiManager = view.stageContainer().requireStage().colorScheme
        val scale = uiManager.getScale()
        val container = checkNotNull(contentContainer) as RsFlowContainer
        val layoutParams = container.getLayout() as HorizontalLayout
        // Spacing scales with the scheme, so at scale 2 the gap is 16 and each side's padding is
        // 32.
        layoutParams.setGap(8 * scale)
        layoutParams.setPaddingLeft(16 * scale)
        layoutParams.setPaddingRight(16 * scale)
        geoIcon = RegionImage(textures.findRegion("geo-location-arrow"))
        container.addChild(geoIcon)
        val skin = uiManager.skin()
        val flowLayoutParams = FlowLayoutParams()
        // A negative gap pulls the subtitle 2*scale up, tight under the title.
        flowLayoutParams.setGap(scale * -2f)
        flowLayoutParams.setAlignment(4)
        locationContainer = RsFlowContainer(flowLayoutParams)
        locationContainer.name = "location"
        container.addChild(locationContainer)

        locationText = TextFieldFactory.create(skin.mediumFontStyle)
        // Placeholder shown until updateLayout supplies the real name.
        locationText.text = "?"
        locationContainer.addChild(locationText)
        subtitleText = TextFieldFactory.create(skin.smallFontStyle)
        subtitleText.text = "?"
        subtitleText.isVisible = false
        locationContainer.addChild(subtitleText)

        invalidate()

        // The search icon exists only for this mode combination; otherwise searchIcon stays null
        // and every later use goes through ?. calls.
        if (view.mode != 2 && view.stageContainer().getViewMode() == 0) {
            searchIcon = RegionImage(textures.findRegion("search"))
            container.addChild(searchIcon!!)
        }
    }

    override fun getStyleName(): String = buttonName

    fun getLocationTextField(): TextField = locationText

    /**
     * The flag is set even when off stage, so a later unhighlight still passes its check; the skin
     * calls need a stage, and the cast throws if the up skin is not an AlphaSkin.
     */
    fun highlight() {
        highlighted = true
        if (stage == null) return
        val controlSkin = getUpSkin() as AlphaSkin
        controlSkin.startHighlight()
        updateLayout()
    }

    /**
     * Calling this without a prior highlight logs a severe message and changes nothing.
     */
    fun unhighlight() {
        if (!highlighted) {
            severe("Not in highlight state")
            return
        }
        highlighted = false
        if (stage == null) return
        val controlSkin = getUpSkin() as AlphaSkin
        controlSkin.stopHighlight()
        updateLayout()
    }

    /**
     * Shared by key presses and accepted releases: it drops any highlight, then always dispatches
     * touchHandler.
     */
    private fun resetHighlight() {
        if (highlighted) {
            unhighlight()
        }
        touchHandler.dispatch()
    }

    override fun isSelected(): Boolean = super.isSelected()

    /**
     * Only stores the key; the new colour appears on the next applyColors.
     */
    override fun setAlphaKey(value: String?) {
        if (alphaKey == value) return
        alphaKey = value
    }

    override fun setSelected(value: Boolean) {
        super.setSelected(value)
        applyColors()
    }

    override fun setColorKey(value: String?) {
        if (colorKey == value) return
        colorKey = value
    }

    /**
     * The first call sets y directly, so the tween then starts at its target and nothing visibly
     * moves; later calls cancel any running tween and restart it toward the new value over 250 ms.
     */
    fun setYPosition(value: Float) {
        if (yPosition == value) return
        if (yPosition.isNaN()) y = value
        yPosition = value
        moveTween.setTargetValue(value)
        if (moveTween.isRunning()) {
            moveTween.cancel()
        }
        moveTween.start()
    }

    fun updateLayout() {
        val place = view.getModel().getLocationModel().getSelection()
        val locationInfo = place.getInfo()
        val scale = requireStage().colorScheme.getScale()
        val gap = 8 * scale
        // Budget example at scale 1 with a 24-wide search icon and a visible 20-wide geo icon: 400
        // - (24 + 24) - 20 - 8 = 324.
        var maxWidth = 400 * scale
        val padding = 12 * scale
        searchIcon?.let { maxWidth -= it.width + padding * 2 }
        if (geoIcon.isVisible) maxWidth = maxWidth - geoIcon.width - gap
        this.maxWidth = maxWidth
        // A budget under 10 is only reported; layout continues with it.
        if (this.maxWidth < 10) {
            val causeMessage = "HeaderLocationButton.maxWidth is small, maxWidth=" + this.maxWidth +
                ", getIconWidth()=" + width +
                ", gap=" + gap +
                ", searchIcon=" + searchIcon?.width +
                ", geoLocationIcon=" + geoIcon.width
            ErrorReporter.report(IllegalStateException(causeMessage))
        }

        locationText.maxLines = 2
        var titleText = locationInfo?.name ?: "?"
        // An undefined place on an interactive button shows a localized search prompt instead of a
        // name.
        if (place.isUndefined() && isInteractive) {
            titleText = LayoutSettings.localize("Tap to search for a location")
        }
        if (locationText.text != titleText) locationText.text = titleText

        val info = place.getInfo()
        val regionText = info.region
        // The subtitle appears only for a defined place that has a region.
        val isVisible = regionText != null && !place.isUndefined()
        if (subtitleText.isVisible != isVisible) {
            subtitleText.isVisible = isVisible
        }

        // Wrapping uses titleText directly, so the label is always rewrapped even when the
        // setText above was skipped.
        DisplayUtil.wrapTextToField(locationText, titleText, this.maxWidth)
        if (subtitleText.isVisible) {
            DisplayUtil.wrapTextToField(subtitleText, regionText, this.maxWidth)
        }
        // The text column is validated first so the row measures its final size, and the button
        // itself is validated last.
        locationContainer.invalidateLayout()
        locationContainer.validateNow()

        geoIcon.isVisible = place.isGeoLocation()
        searchIcon?.isVisible = isInteractive
        applyColors()
        (checkNotNull(contentContainer) as RsFlowContainer).invalidateLayout()
        (checkNotNull(contentContainer) as RsFlowContainer).validateNow()
        invalidate()
        validateNow()
    }

    /**
     * updateLayout needs the stage's colour scheme, so reaching this without a stage throws.
     */
    override fun doAfterChildrenAdded() {
        if (stage == null) throw IllegalStateException("stage is null")
        updateLayout()
    }

    override fun doSetInteractive(value: Boolean) {
        if (stage == null) return
        updateLayout()
    }

    /**
     * Each listener added here is removed in doStageRemoved, keeping subscriptions limited to the
     * time on stage.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        checkNotNull(stage).colorScheme.getOnChange().add(colorListener)
        getOnMotion().add(motionListener)
        view.getModel().getLocationModel().getSelection().onChange.add(layoutListener)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        checkNotNull(stage).colorScheme.getOnChange().remove(colorListener)
        getOnMotion().remove(motionListener)
        view.getModel().getLocationModel().getSelection().onChange.remove(layoutListener)
    }

    /**
     * Any key press acts like a tap and is consumed.
     */
    override fun onKeyPress(e: KeyEvent) {
        resetHighlight()
        e.consumed = true
    }

    override fun onKeyOther(e: KeyEvent) {
    }

    /**
     * A selected button uses opaque white; otherwise colour and alpha come from the scheme keys. A
     * disabled world halves alpha, e.g. 0.8 becomes 0.4, and the same pair is applied to both
     * labels and both icons.
     */
    private fun applyColors() {
        val worldManager = checkNotNull(stage).colorScheme
        var textColor: Int
        var alpha: Float
        if (isSelected()) {
            alpha = 1f
            textColor = 0xffffff
        } else {
            textColor = worldManager.getColor(checkNotNull(colorKey))
            alpha = worldManager.getFloat(checkNotNull(alphaKey))
        }
        if (!isWorldEnabled) alpha *= 0.5f
        locationText.multColor = textColor
        locationText.alpha = alpha
        subtitleText.multColor = textColor
        subtitleText.alpha = alpha
        geoIcon.color = textColor
        geoIcon.alpha = alpha
        searchIcon?.color = textColor
        searchIcon?.alpha = alpha
    }

    private fun createMoveTween(): Tween {
        val tween = DobTweens.createYTween(this)
        tween.setDuration(250L)
        return tween
    }

    private fun onPressStart() {
        setPressed(true)
    }

    private fun onHitUpdate() {
        setPressed(isHit)
    }

    private fun onRelease() {
        setPressed(false)
        if (!isHit) return
        resetHighlight()
    }

    /**
     * Nothing happens while non-interactive. A release clears the pressed look and resets the
     * highlight only if the pointer is still over the button.
     */
    private fun handleMotionEvent(event: RsEvent) {
        if (!isInteractive) return
        if (event.isPress) {
            onPressStart()
        } else if (event.isDoubleClick) {
            onHitUpdate()
        } else if (event.isRelease) {
            onRelease()
        }
    }

    companion object {
        // Row that holds the icons and the text column
        private fun createContainer(): RsFlowContainer {
            val layoutParams = HorizontalLayout()
            layoutParams.setColumns(2)
            val container = RsFlowContainer(layoutParams)
            container.name = "container"
            return container
        }
    }
}
